package org.ocamljava.runtime.primitives.stdlib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: values that the modules
 * register by name, for the runtime's primitives to find.
 */
public final class Callback {

  private static final Map<String, Value> NAMED = new ConcurrentHashMap<>();

  public static Value caml_register_named_value(Value name, Value value) {
    NAMED.put(name.asString(), value);
    return Value.UNIT;
  }

  public static Value caml_named_value(String name) {
    return NAMED.get(name);
  }
}
