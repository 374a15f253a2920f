package org.ocamljava.runtime.kernel;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: the globals that modules
 * publish by name and reach each other through.
 */
public abstract class AbstractNativeRunner {

  private static final Map<String, Value> GLOBALS = new ConcurrentHashMap<>();

  /** A new block of size fields, all 0, registered under the name. */
  public static Value createGlobal(String name, long size) {
    Value[] fields = new Value[(int) size];
    Arrays.fill(fields, Value.ZERO);
    Value global = Value.createBlock(0, fields);
    GLOBALS.put(name, global);
    return global;
  }

  public static Value getGlobal(String name) {
    return GLOBALS.get(name);
  }
}
