package ocaml.otherlibs.labltk;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import ocaml.stdlib.Pervasives;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

/**
 * Global "CTk", 22 fields, of which CButton reads three blocks: [0] widgets, 10 fields: [2] name,
 * [5] the creator (Rawwidget's new_atom), [9] the classes that a button's commands accept; [1]
 * commands, 25 fields: [13] tkEval, [14] tkCommand, [24] the target word of a widget (classes,
 * widget); [21] options, 113 fields: [109] the button's option kind, [112] the converter (widget,
 * kind, option). All other fields stay 0.
 */
@CompiledModule
public final class CTk implements OCamlJavaModule {

  /**
   * CButton reads this global by name through AbstractNativeRunner.getGlobal("CTk").
   */
  public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("CTk");

  private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(CTk.class);

  public static final MethodHandle check_class_1200;

  public static final MethodHandle cCAMLtoTKoption_1210;

  static {
    // The lookups refer to this class's own methods. A failure aborts class initialisation, so no
    // half-built handle is ever published.
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType two = MethodType.methodType(Value.class, Value.class, Value.class);
      check_class_1200 = lookup.findStatic(CTk.class, "check_class_1200", two);
      // The converter takes three Values: the widget, the kind and the option.
      cCAMLtoTKoption_1210 = lookup.findStatic(CTk.class, "cCAMLtoTKoption_1210", two.appendParameterTypes(Value.class));
    } catch (ReflectiveOperationException cause) {
      throw new ExceptionInInitializerError(cause);
    }
  }

  /**
   * 0 the button's class and option kind; 1-2 the options' words; 3 the Tcl command that calls a
   * callback back; 4-5 the starts of the error messages.
   */
  public static Value createConstants() {
    return Value.createBlock(0, Value.createString("button"), Value.createBlock(0, Value.createString("-text")), Value.createBlock(0, Value.createString("-command")), Value.createString("camlcb "), Value.createString("bad widget class: "), Value.createString("option not supported by "));
  }

  public static Value getGlobal() {
    return (Value) GLOBALS.get();
  }

  /**
   * The widget's path as a word; a widget that this program created with a class not in the list
   * raises TkError.
   */
  public static Value check_class_1200(Value classes, Value widget) throws Fail$Exception {
    Value constants = (Value) CONSTANTS.get();
    // Only a widget with tag 1 has its class checked; any other widget goes straight to the path
    // conversion.
    if (widget.getTag() == 1) {
      Value list = classes;
      // The scan stops at the first class whose string equals the widget's class, or at the empty
      // list.
      while (list.asLong() != 0 && !list.get0().asString().equals(widget.get1().asString())) {
        list = list.get1();
      }
      if (list.asLong() == 0) {
        // The message is built from the prefix in constant 4 and the widget's class.
        Tk.tkError_1155(Pervasives.__1102(constants.get4(), widget.get1()));
      }
    }
    return Protocol.cCAMLtoTKwidget_1047(widget);
  }

  /**
   * Text of string (tag 0 [s]) and Command of (unit -> unit) (tag 1 [closure]) as Tk words.
   */
  public static Value cCAMLtoTKoption_1210(Value widget, Value kind, Value option) throws Fail$Exception {
    Value constants = (Value) CONSTANTS.get();
    switch (option.switchTag()) {
      case -1:
        return Tk.option_1150(constants.get1(), option.get0());
      case -2:
        // The Tcl word is built from constant 3, "camlcb ", and the value that register_callback
        // returns for the closure.
        return Tk.option_1150(constants.get2(), Pervasives.__1102(constants.get3(), Protocol.register_callback_1052(option.get0())));
      default:
        // Any other option raises TkError, and the message is built from constant 5 and the kind.
        return Tk.tkError_1155(Pervasives.__1102(constants.get5(), kind));
    }
  }

  public static Value entry() throws Fail$Exception, Fatal$Exception {
    Value constants = (Value) CONSTANTS.get();
    // Rawwidget.entry must already have run, because fields 1 and 2 of its global are copied here.
    Value rawwidget = (Value) Rawwidget.GLOBALS.get();
    // Fields that are not set in the three blocks stay 0, as the class comment lists.
    Value widgets = Tk.block_1140(10);
    widgets.set2(rawwidget.get1());
    widgets.set5(rawwidget.get2());
    // A one-element list, so button commands accept only the "button" class.
    widgets.set(9, Value.createBlock(0, constants.get0(), Value.ZERO));
    Value commands = Tk.block_1140(25);
    commands.set(13, Value.createClosure(Protocol.tkEval_1042));
    commands.set(14, Value.createClosure(Protocol.tkCommand_1044));
    // The arities 2 and 3 match the argument counts of the two functions, so NativeApply passes
    // all arguments in one call.
    commands.set(24, Value.createClosure(check_class_1200, 2));
    Value options = Tk.block_1140(113);
    options.set(109, constants.get0());
    options.set(112, Value.createClosure(cCAMLtoTKoption_1210, 3));
    Value ctk = AbstractNativeRunner.createGlobal("CTk", 22);
    ctk.set0(widgets);
    ctk.set1(commands);
    ctk.set(21, options);
    return Value.ZERO;
  }

}
