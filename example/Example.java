/*
 * Builds OCaml values by hand, such as lists of cons blocks, Tk words and variants as [hash,
 * argument] blocks. It passes them to the globals' closures through NativeApply, and to a few
 * module methods directly, then prints the results with show and options. The only state it keeps
 * is pressed, which Tk changes through the press callback while invoke runs.
 */
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import ocaml.otherlibs.labltk.CButton;
import ocaml.otherlibs.labltk.CTk;
import ocaml.otherlibs.labltk.Grab;
import ocaml.otherlibs.labltk.Image;
import ocaml.otherlibs.labltk.Protocol;
import ocaml.otherlibs.labltk.Rawwidget;
import ocaml.otherlibs.labltk.Tk;
import ocaml.otherlibs.labltk.Toplevel;
import ocaml.otherlibs.labltk.Widget;
import ocaml.stdlib.List;
import ocaml.stdlib.Pervasives;
import ocaml.stdlib.Sys;
import ocaml.tools.camlp4.Camlp4MapGenerator;

import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.primitives.otherlibs.labltk.CltkMisc;
import org.ocamljava.runtime.values.Value;

/**
 * Initialises the modules by calling each entry() in dependency order, as a linked program does,
 * then runs each job and prints what it gives.
 */
public class Example {

  static int pressed;

  /** The button's command: counts the presses. */
  public static Value press(Value unit) {
    // Runs each time Tk calls the registered command back, once per invoke.
    pressed++;
    return Value.UNIT;
  }

  /**
   * A Tk word: TkToken s, tag 0 [s], the form Protocol's commands expect.
   */
  static Value word(String s) {
    return Value.createBlock(0, Value.createString(s));
  }

  /**
   * Builds from the last element back so the list keeps the arguments' order: list(a, b) gives [a;
   * [b; 0]], and no arguments give 0, the empty list.
   */
  static Value list(Value... elements) {
    Value list = Value.ZERO;
    for (int i = elements.length - 1; i >= 0; i--) {
      list = Value.createBlock(0, elements[i], list);
    }
    return list;
  }

  /** The current values of the named options in a configure_get reply. */
  static String options(Value configuration, String... names) {
    StringBuilder s = new StringBuilder();
    // camltk_splitlist turns Tk's reply into a list of entries, one per option, and each entry is
    // split again into its words.
    for (Value l = CltkMisc.camltk_splitlist(configuration); l.asLong() != 0; l = l.get1()) {
      Value entry = CltkMisc.camltk_splitlist(l.get0());
      String name = entry.get0().asString();
      // Options not named are skipped, and the output follows the reply's order rather than the
      // order of the names.
      if (Arrays.asList(names).contains(name)) {
        // Walks to the entry's last word, which is taken as the option's current value.
        while (entry.get1().asLong() != 0) {
          entry = entry.get1();
        }
        s.append(name).append(' ').append(show(entry.get0())).append("; ");
      }
    }
    return s.toString();
  }

  static String show(Value v) {
    // Strings come first, then values with tag 1000, which print as integers. Anything else prints
    // as its tag and its fields, recursively, so a block tag 0 holding the strings "a" and "b"
    // prints as [0: "a" "b"].
    if (v.asString() != null) {
      return "\"" + v.asString() + "\"";
    }
    if (v.getTag() == 1000) {
      return String.valueOf(v.asLong());
    }
    StringBuilder s = new StringBuilder("[" + v.getTag() + ":");
    for (int i = 0; i < v.size(); i++) {
      s.append(' ').append(show(v.get(i)));
    }
    return s.append(']').toString();
  }

  public static void main(String[] args) throws Exception {
    // Each entry publishes a global that later ones read: CTk copies Rawwidget's fields, Tk's
    // errors use Protocol's TkError, and Camlp4MapGenerator reads the version Sys stores. This
    // order must therefore hold.
    Pervasives.entry();
    List.entry();
    Sys.entry();
    Rawwidget.entry();
    Widget.entry();
    Protocol.entry();
    Tk.entry();
    CTk.entry();
    Toplevel.entry();
    Grab.entry();
    Image.entry();
    CButton.entry();
    Camlp4MapGenerator.entry();

    // Field 0 is the pair of the module's name and Sys's version, as its test checks.
    Value pair = Camlp4MapGenerator.getGlobal().get0();
    System.out.println("Camlp4MapGenerator: " + show(pair));

    // Widget re-exports Rawwidget's fields, so field 0 is the root ".".
    Value root = Widget.getGlobal().get0();
    Value toplevel = Toplevel.getGlobal();
    // Toplevel field 0 takes the name option, the options and the parent. Tk's option converter
    // maps these hashes to a red background and a width of 200.
    Value top = NativeApply.apply(toplevel.get0(), Value.createBlock(0, Value.createString("top")),
        list(Value.createBlock(0, Value.createLong(483301390), Value.createString("red")),
            Value.createBlock(0, Value.createLong(-577755674), Value.createLong(200))), root);
    // ZERO gives no name, so the path is built from the class and a counter; the only option is a
    // height of 80.
    Value other = NativeApply.apply(toplevel.get0(), Value.ZERO,
        list(Value.createBlock(0, Value.createLong(920681479), Value.createLong(80))), root);
    // Field 1 takes the options before the widget.
    NativeApply.apply(toplevel.get1(), list(Value.createBlock(0, Value.createLong(483301390), Value.createString("blue"))), other);
    System.out.println("Toplevel.create: " + show(top) + " and " + show(other));
    // Field 2 returns Tk's configure reply for the widget, which options picks apart.
    System.out.println("Toplevel.configure_get " + top.get0().asString() + ": " + options(NativeApply.apply(toplevel.get2(), top), "-background", "-width", "-height"));
    System.out.println("Toplevel.configure_get " + other.get0().asString() + ": " + options(NativeApply.apply(toplevel.get2(), other), "-background", "-width", "-height"));

    Value grab = Grab.getGlobal();
    // ZERO leaves out the global flag, giving a local grab.
    NativeApply.apply(grab.get2(), Value.ZERO, top);
    System.out.println("Grab.status after set: " + show(NativeApply.apply(grab.get3(), top)) + " (`Local = 203307339)");
    // The arguments are an empty option and unit; the result is a list whose head is the grabbing
    // widget.
    System.out.println("Grab.current: " + show(NativeApply.apply(grab.get0(), Value.ZERO, Value.UNIT)));
    NativeApply.apply(grab.get1(), top);
    System.out.println("Grab.status after release: " + show(NativeApply.apply(grab.get3(), top)) + " (`None = 870530776)");
    // A global grab on a window that Tk has not yet shown fails; the test expects the message
    // "grab failed: window not viewable".
    try {
      NativeApply.apply(grab.get2(), Value.createBlock(0, Value.createLong(1)), other);
    } catch (Fail$Exception e) {
      System.out.println("Grab.set global before update: TkError " + e.getMessage());
    }
    // update processes Tk's pending events, after which the same global grab succeeds.
    Protocol.tkEval_1042(Value.createBlock(0, word("update")));
    NativeApply.apply(grab.get2(), Value.createBlock(0, Value.createLong(1)), other);
    System.out.println("Grab.status global: " + show(NativeApply.apply(grab.get3(), other)) + " (`Global = -599349885)");
    // Released so that no global grab stays in place for the later calls.
    NativeApply.apply(grab.get1(), other);

    // "my photo" is a single TkToken, so its space does not split it into two words.
    Protocol.tkEval_1042(Value.createBlock(0, word("image"), word("create"), word("photo"), word("my photo")));
    Protocol.tkEval_1042(Value.createBlock(0, word("image"), word("create"), word("bitmap"), word("bits")));
    // Image field 0 lists each image as a pair of its type's hash and its name.
    System.out.println("Image.names: " + show(NativeApply.apply(Image.getGlobal().get0(), Value.UNIT)) + " (`Photo = -719243118, `Bitmap = 631276559)");
    try {
      // A name Tk does not know raises TkError carrying Tk's own message.
      Image.cTKtoCAMLimage_1460(Value.createString("missing"));
    } catch (Fail$Exception e) {
      System.out.println("Image type of a missing image: TkError " + e.getMessage());
    }

    // press is wrapped as a closure of one argument, so Protocol's callback dispatcher can apply
    // it to unit.
    MethodType type = MethodType.methodType(Value.class, Value.class);
    Value command = Value.createClosure(MethodHandles.lookup().findStatic(Example.class, "press", type));
    Value cbutton = CButton.getGlobal();
    // Option tag 0 is the text and tag 1 the command. The text holds Tcl's special characters,
    // which must reach the label unchanged.
    Value button = NativeApply.apply(cbutton.get0(), Value.ZERO, top,
        list(Value.createBlock(0, Value.createString("Press {me} \"$now\" [1]")), Value.createBlock(1, command)));
    // Field 1 takes the parent, a fixed name and the options, giving the path ".ok".
    Value ok = NativeApply.apply(cbutton.get1(), root, Value.createString("ok"), list(Value.createBlock(0, Value.createString("OK"))));
    NativeApply.apply(cbutton.get2(), ok, list(Value.createBlock(0, Value.createString("Fine"))));
    System.out.println("CButton.create: " + show(button) + " and " + show(ok));
    // The command's value reads "camlcb " followed by the callback id that CTk registered.
    System.out.println("CButton.configure_get " + button.get0().asString() + ": " + options(NativeApply.apply(cbutton.get3(), button), "-text", "-command"));
    System.out.println("CButton.configure_get " + ok.get0().asString() + ": " + options(NativeApply.apply(cbutton.get3(), ok), "-text", "-command"));
    // flash only redisplays the button and does not run the command, so after the two invokes the
    // count is 2.
    NativeApply.apply(cbutton.get4(), button);
    NativeApply.apply(cbutton.get5(), button);
    NativeApply.apply(cbutton.get5(), button);
    System.out.println("CButton.invoke twice: the command ran " + pressed + " times");
    try {
      // A toplevel's class is not one that a button's commands accept, so CTk raises "bad widget
      // class: toplevel" before Tk is called.
      NativeApply.apply(cbutton.get4(), top);
    } catch (Fail$Exception e) {
      System.out.println("CButton.flash on a toplevel: TkError " + e.getMessage());
    }
    try {
      // Tk's error for an unknown command comes back as TkError.
      Protocol.tkEval_1042(Value.createBlock(0, word("nosuchcommand")));
    } catch (Fail$Exception e) {
      System.out.println("Unknown command: TkError " + e.getMessage());
    }
  }
}
