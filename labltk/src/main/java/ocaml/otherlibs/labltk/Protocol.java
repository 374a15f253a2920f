package ocaml.otherlibs.labltk;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.primitives.otherlibs.labltk.CltkEval;
import org.ocamljava.runtime.primitives.stdlib.Callback;
import org.ocamljava.runtime.values.Value;

/**
 * Global "Protocol": [0] the exception TkError, [25] get_atom (path -> widget); the other fields
 * stay 0. A command is a block tag 0 of arguments, each TkToken s = tag 0 [s] or TkTokenList l =
 * tag 1 [l].
 */
@CompiledModule
public final class Protocol implements OCamlJavaModule {

  public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Protocol");

  private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Protocol.class);

  /** Callback closures by the id that Tk calls them back with. */
  private static final Map<String, Value> CALLBACKS = new HashMap<>();

  public static final MethodHandle tkEval_1042;

  public static final MethodHandle tkCommand_1044;

  public static final MethodHandle callback_dispatch_1056;

  static {
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType one = MethodType.methodType(Value.class, Value.class);
      // A failed lookup makes Protocol's initialization fail, so these fields are never seen
      // unset.
      tkEval_1042 = lookup.findStatic(Protocol.class, "tkEval_1042", one);
      tkCommand_1044 = lookup.findStatic(Protocol.class, "tkCommand_1044", one);
      // callback_dispatch takes two Values, matching the arity-2 closure registered in entry.
      callback_dispatch_1056 = lookup.findStatic(Protocol.class, "callback_dispatch_1056", one.appendParameterTypes(Value.class));
    } catch (ReflectiveOperationException cause) {
      throw new ExceptionInInitializerError(cause);
    }
  }

  /**
   * 0 the name of TkError; 1 and 2 the names under which the Tk host finds TkError and the
   * callback dispatcher.
   */
  public static Value createConstants() {
    return Value.createBlock(0, Value.createString("Protocol.TkError"), Value.createString("tkerror"), Value.createString("camlcb"));
  }

  public static Value getGlobal() {
    return (Value) GLOBALS.get();
  }

  /** Tk's result string for the command. */
  public static Value tkEval_1042(Value command) throws Fail$Exception, Fatal$Exception {
    return CltkEval.camltk_tcl_direct_eval(command);
  }

  public static Value tkCommand_1044(Value command) throws Fail$Exception, Fatal$Exception {
    tkEval_1042(command);
    return Value.UNIT;
  }

  public static Value cCAMLtoTKwidget_1047(Value widget) {
    // Only the path in field 0 is sent, as a TkToken. The class is dropped.
    return Value.createBlock(0, widget.get0());
  }

  /** Registers the closure under a fresh id, which it returns. */
  public static Value register_callback_1052(Value f) {
    // Nothing in this class removes entries, so size plus one is always unused. The first closure
    // gets the id 1, the next 2.
    String id = String.valueOf(CALLBACKS.size() + 1);
    CALLBACKS.put(id, f);
    return Value.createString(id);
  }

  /** The closure registered under the id, applied to unit; Tk's arguments are not used. */
  public static Value callback_dispatch_1056(Value id, Value args) throws Fail$Exception, Fatal$Exception {
    // The key is the id as a string, the same form that register_callback returns.
    return NativeApply.apply(CALLBACKS.get(id.asString()), Value.UNIT);
  }

  public static Value entry() throws Fail$Exception, Fatal$Exception {
    Value constants = (Value) CONSTANTS.get();
    // 26 fields so that index 25 exists.
    Value protocol = AbstractNativeRunner.createGlobal("Protocol", 26);
    // Tag 248 with the name is OCaml's layout for an exception constructor. Raising uses block tag
    // 0 holding the constructor and the message.
    protocol.set0(Value.createBlock(248, constants.get0()));
    protocol.set(25, Value.createClosure(Rawwidget.get_atom_1110));
    // This reads slot 0, so it must follow the store above.
    Callback.caml_register_named_value(constants.get1(), protocol.get0());
    Callback.caml_register_named_value(constants.get2(), Value.createClosure(callback_dispatch_1056, 2));
    return Value.ZERO;
  }

}
