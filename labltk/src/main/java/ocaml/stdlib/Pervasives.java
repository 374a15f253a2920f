/*
 * Provides string concatenation (^) and publishes it as the single field of the global
 * "Pervasives". CTk and Tk call __1102 directly to build TkError messages from a fixed prefix and
 * a value.
 */
package ocaml.stdlib;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Pervasives implements OCamlJavaModule {

  public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Pervasives");

  private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Pervasives.class);

  public static final MethodHandle __1102;

  static {
    try {
      __1102 = MethodHandles.lookup().findStatic(Pervasives.class, "__1102", MethodType.methodType(Value.class, Value.class, Value.class));
    } catch (ReflectiveOperationException cause) {
      throw new ExceptionInInitializerError(cause);
    }
  }

  public static Value createConstants() {
    return Value.createBlock(0);
  }

  public static Value getGlobal() {
    return (Value) GLOBALS.get();
  }

  /**
   * The operator ^: the two strings concatenated.
   */
  public static Value __1102(Value a, Value b) {
    // For example, "bad widget class: " ^ "toplevel" gives "bad widget class: toplevel", which is
    // the message the button test expects.
    return Value.createString(a.asString() + b.asString());
  }

  /**
   * Field 0: the operator ^.
   */
  public static Value entry() throws Fail$Exception, Fatal$Exception {
    // The closure is made with arity 2 so that both strings are passed together.
    AbstractNativeRunner.createGlobal("Pervasives", 1).set0(Value.createClosure(__1102, 2));
    return Value.ZERO;
  }

}
