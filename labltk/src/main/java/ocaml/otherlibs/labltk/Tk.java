package ocaml.otherlibs.labltk;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import ocaml.stdlib.List;
import ocaml.stdlib.Pervasives;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

/**
 * Global "Tk": field 16 is a block of 308 fields holding [17] grab's global flag (bool -> Tk
 * argument), [250] the toplevel options collector (k, options) -> k applied to the converted
 * options, and [307] grab status (Tk's reply -> `None, `Local or `Global); the other fields stay 0.
 */
@CompiledModule
public final class Tk implements OCamlJavaModule {

  public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Tk");

  private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Tk.class);

  // The hashes of the variants `None, `Local and `Global.
  public static final Value NONE = Value.createLong(870530776);
  public static final Value LOCAL = Value.createLong(203307339);
  public static final Value GLOBAL = Value.createLong(-599349885);

  public static final MethodHandle cCAMLtoTKgrab_global_1160;

  public static final MethodHandle toplevel_options_1170;

  public static final MethodHandle cCAMLtoTKtoplevel_option_1175;

  public static final MethodHandle cTKtoCAMLgrab_status_1180;

  static {
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType one = MethodType.methodType(Value.class, Value.class);
      cCAMLtoTKgrab_global_1160 = lookup.findStatic(Tk.class, "cCAMLtoTKgrab_global_1160", one);
      toplevel_options_1170 = lookup.findStatic(Tk.class, "toplevel_options_1170", one.appendParameterTypes(Value.class));
      cCAMLtoTKtoplevel_option_1175 = lookup.findStatic(Tk.class, "cCAMLtoTKtoplevel_option_1175", one);
      cTKtoCAMLgrab_status_1180 = lookup.findStatic(Tk.class, "cTKtoCAMLgrab_status_1180", one);
    } catch (ReflectiveOperationException cause) {
      throw new ExceptionInInitializerError(cause);
    }
  }

  /**
   * 0 the grab flag's word; 1-3 the toplevel options' words; 4-6 grab's status replies; 7-8 the
   * starts of the error messages.
   */
  public static Value createConstants() {
    return Value.createBlock(0, Value.createBlock(0, Value.createString("-global")), Value.createBlock(0, Value.createString("-background")), Value.createBlock(0, Value.createString("-width")), Value.createBlock(0, Value.createString("-height")), Value.createString("none"), Value.createString("local"), Value.createString("global"), Value.createString("unknown grab status: "), Value.createString("unknown toplevel option: "));
  }

  public static Value getGlobal() {
    return (Value) GLOBALS.get();
  }

  /** A block of the given number of fields, all 0. */
  static Value block_1140(int size) {
    // Arrays.fill is needed because new array entries are null, not the immediate zero.
    Value[] fields = new Value[size];
    Arrays.fill(fields, Value.ZERO);
    return Value.createBlock(0, fields);
  }

  /** An option as Tk words: TkTokenList [name; TkToken value]. */
  static Value option_1150(Value name, Value value) {
    // The name is already a TkToken block. The value is wrapped as one and consed onto the empty
    // list, so `Width 200 becomes the words -width 200.
    return Value.createBlock(1, Value.createBlock(0, name, Value.createBlock(0, Value.createBlock(0, value), Value.ZERO)));
  }

  static Value tkError_1155(Value message) throws Fail$Exception {
    // The raised block has the same shape as the one Image raises: the TkError constructor
    // followed by the message.
    Fail.raise(Value.createBlock(0, ((Value) Protocol.GLOBALS.get()).get0(), message));
    return Value.UNIT;
  }

  /** true gives the word -global, false no word at all. */
  public static Value cCAMLtoTKgrab_global_1160(Value global) {
    Value constants = (Value) CONSTANTS.get();
    // The empty TkTokenList adds no word, so false leaves the command unchanged.
    return global.asLong() != 0 ? constants.get0() : Value.createBlock(1, Value.ZERO);
  }

  public static Value toplevel_options_1170(Value k, Value options) throws Fail$Exception, Fatal$Exception {
    // List.map keeps the options' order, so the words reach k in the order they were given.
    return NativeApply.apply(k, List.map_1040(Value.createClosure(cCAMLtoTKtoplevel_option_1175), options));
  }

  /** `Background of string, `Width of int and `Height of int: block tag 0 [hash, argument]. */
  public static Value cCAMLtoTKtoplevel_option_1175(Value option) throws Fail$Exception {
    Value constants = (Value) CONSTANTS.get();
    Value argument = option.get1();
    // The case labels must be the hashes of the variants named above. Any other tag raises
    // TkError.
    switch ((int) option.get0().asLong()) {
      case 483301390:
        return option_1150(constants.get1(), argument);
      case -577755674:
        return option_1150(constants.get2(), Value.createString(Long.toString(argument.asLong())));
      case 920681479:
        return option_1150(constants.get3(), Value.createString(Long.toString(argument.asLong())));
      default:
        // The message carries the tag as a decimal number, not the variant's name.
        return tkError_1155(Pervasives.__1102(constants.get(8), Value.createString(Long.toString(option.get0().asLong()))));
    }
  }

  public static Value cTKtoCAMLgrab_status_1180(Value reply) throws Fail$Exception {
    Value constants = (Value) CONSTANTS.get();
    String status = reply.asString();
    // Matches are exact and case-sensitive. A reply of Global raises TkError with the message
    // unknown grab status: Global.
    if (status.equals(constants.get4().asString())) {
      return NONE;
    }
    if (status.equals(constants.get5().asString())) {
      return LOCAL;
    }
    if (status.equals(constants.get6().asString())) {
      return GLOBAL;
    }
    return tkError_1155(Pervasives.__1102(constants.get7(), reply));
  }

  public static Value entry() throws Fail$Exception, Fatal$Exception {
    // 308 fields so that index 307 exists. Grab reads fields 17 and 307.
    Value table = block_1140(308);
    table.set(17, Value.createClosure(cCAMLtoTKgrab_global_1160));
    table.set(250, Value.createClosure(toplevel_options_1170, 2));
    table.set(307, Value.createClosure(cTKtoCAMLgrab_status_1180));
    // 17 fields so that index 16 can hold the table.
    AbstractNativeRunner.createGlobal("Tk", 17).set(16, table);
    return Value.ZERO;
  }

}
