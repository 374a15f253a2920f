/*
 * Maps a closure over OCaml lists built from cons blocks and publishes that map as the single
 * field of the global "List". Tk's toplevel options collector calls map_1040 directly to convert
 * each option.
 */
package ocaml.stdlib;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class List implements OCamlJavaModule {

  public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("List");

  private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(List.class);

  public static final MethodHandle map_1040;

  static {
    try {
      map_1040 = MethodHandles.lookup().findStatic(List.class, "map_1040", MethodType.methodType(Value.class, Value.class, Value.class));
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
   * The closure applied to each element of the list (cons cells tag 0 [head, tail], ending in 0),
   * in order.
   */
  public static Value map_1040(Value f, Value list) throws Fail$Exception, Fatal$Exception {
    // A dummy head cell lets each new cell be appended through last.set1 without a special case
    // for the first one. For an empty list the loop never runs and first.get1() is 0, the empty
    // list.
    Value first = Value.createBlock(0, Value.ZERO, Value.ZERO);
    Value last = first;
    for (; list.asLong() != 0; list = list.get1()) {
      Value cell = Value.createBlock(0, NativeApply.apply(f, list.get0()), Value.ZERO);
      // Linking each cell after building it keeps the elements in order and needs no recursion, so
      // a long list does not deepen the Java stack.
      last.set1(cell);
      last = cell;
    }
    // The result skips the dummy head, whose own head field stays 0.
    return first.get1();
  }

  /**
   * Field 0: map.
   */
  public static Value entry() throws Fail$Exception, Fatal$Exception {
    // The closure is made with arity 2 so that map's two arguments are passed together.
    AbstractNativeRunner.createGlobal("List", 1).set0(Value.createClosure(map_1040, 2));
    return Value.ZERO;
  }

}
