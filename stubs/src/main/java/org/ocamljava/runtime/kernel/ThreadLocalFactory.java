package org.ocamljava.runtime.kernel;

import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: the storage behind each
 * module's GLOBALS and CONSTANTS.
 */
public final class ThreadLocalFactory {

  /** Reads the global registered under the name at each get. */
  public static ThreadLocal<Value> globalStorage(String name) {
    return new ThreadLocal<Value>() {
      @Override
      public Value get() {
        return AbstractNativeRunner.getGlobal(name);
      }
    };
  }

  /** The module's own createConstants(), made once per thread. */
  public static ThreadLocal<Value> constantsStorage(Class<?> module) {
    // Unlike a plain ThreadLocal, get() ignores set() and rereads the registered global.
    return ThreadLocal.withInitial(() -> {
      try {
        return (Value) module.getMethod("createConstants").invoke(null);
      } catch (ReflectiveOperationException cause) {
        throw new IllegalStateException(cause);
      }
    });
  }
}
