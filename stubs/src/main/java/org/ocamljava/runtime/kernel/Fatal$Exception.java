package org.ocamljava.runtime.kernel;

/**
 * Stand-in for the runtime these compiled modules are linked against: a failure of the runtime
 * itself.
 */
public final class Fatal$Exception extends Exception {

  public Fatal$Exception(String message) {
    super(message);
  }

  public Fatal$Exception(Throwable cause) {
    super(cause);
  }
}
