package org.ocamljava.runtime.kernel;

import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: a raised exception value,
 * whose string argument, when it has one, is the message.
 */
public final class Fail$Exception extends Exception {

  private final Value value;

  public Fail$Exception(Value value) {
    super(value.getTag() == 0 && value.size() > 1 ? value.get(1).asString() : null);
    this.value = value;
  }

  public Value getValue() {
    return value;
  }
}
