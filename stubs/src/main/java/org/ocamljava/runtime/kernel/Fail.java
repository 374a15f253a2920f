package org.ocamljava.runtime.kernel;

import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: raising an exception value.
 */
public final class Fail {

  public static void raise(Value exn) throws Fail$Exception {
    throw new Fail$Exception(exn);
  }
}
