package org.ocamljava.runtime.primitives.stdlib;

import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: string primitives.
 */
public final class Str {

  /** The boolean 1 when the two strings differ, else 0. */
  public static Value caml_string_notequal(Value a, Value b) {
    return Value.createLong(a.asString().equals(b.asString()) ? 0 : 1);
  }
}
