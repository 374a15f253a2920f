/*
 * Runs the Tk jobs one per test and checks Tk's replies and TkError messages. Every test shares
 * the globals set up in link, Rawwidget's widget registry and counter, Protocol's callback table,
 * and the interpreter's windows and images. Each test therefore uses names of its own and releases
 * any grab it sets. The helpers build OCaml values by hand: options, lists, variants as [hash,
 * argument] blocks, and Tk words.
 */
package ocaml.otherlibs.labltk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import ocaml.stdlib.List;
import ocaml.stdlib.Pervasives;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.primitives.otherlibs.labltk.CltkMisc;
import org.ocamljava.runtime.values.Value;

/** The Tk jobs against a real wish, the modules initialised in dependency order. */
public class LabltkTest {

  /**
   * The hashes that Tk's toplevel option converter switches on for -background, -width and
   * -height.
   */
  static final long BACKGROUND = 483301390, WIDTH = -577755674, HEIGHT = 920681479;
  /**
   * The same values as Tk.NONE, LOCAL and GLOBAL, compared against grab status results.
   */
  static final long NONE = 870530776, LOCAL = 203307339, GLOBAL = -599349885;
  /**
   * Compared against the first field of each pair that Image field 0 returns.
   */
  static final long PHOTO = -719243118, BITMAP = 631276559;

  static Value root;
  static int pressed;
  /**
   * Set just before invoke so that press knows which button to relabel.
   */
  static Value pressedButton;

  /**
   * Same dependency order as a linked program: CTk reads Rawwidget's global, and Tk's errors read
   * Protocol's TkError.
   */
  @BeforeClass
  public static void link() throws Exception {
    Pervasives.entry();
    List.entry();
    Rawwidget.entry();
    Widget.entry();
    Protocol.entry();
    Tk.entry();
    CTk.entry();
    Toplevel.entry();
    Grab.entry();
    Image.entry();
    CButton.entry();
    root = Widget.getGlobal().get0();
  }

  /**
   * Some v, tag 0 [v]; ZERO stands for None.
   */
  static Value some(Value v) {
    return Value.createBlock(0, v);
  }

  static Value string(String s) {
    return Value.createString(s);
  }

  /**
   * Built from the back, so list(a, b) gives [a; [b; 0]].
   */
  static Value list(Value... elements) {
    Value list = Value.ZERO;
    for (int i = elements.length - 1; i >= 0; i--) {
      list = Value.createBlock(0, elements[i], list);
    }
    return list;
  }

  /**
   * A variant with an argument, such as variant(WIDTH, 120), gives the block [WIDTH, 120].
   */
  static Value variant(long hash, Value argument) {
    return Value.createBlock(0, Value.createLong(hash), argument);
  }

  /**
   * Wraps each word as a TkToken and returns Tk's result string.
   */
  static Value tk(String... words) throws Exception {
    Value[] command = new Value[words.length];
    for (int i = 0; i < words.length; i++) {
      command[i] = some(string(words[i]));
    }
    return Protocol.tkEval_1042(Value.createBlock(0, command));
  }

  /** The current value of the option in a configure_get reply. */
  static String option(Value configuration, String name) {
    for (Value l = CltkMisc.camltk_splitlist(configuration); l.asLong() != 0; l = l.get1()) {
      Value entry = CltkMisc.camltk_splitlist(l.get0());
      if (entry.get0().asString().equals(name)) {
        while (entry.get1().asLong() != 0) {
          entry = entry.get1();
        }
        return entry.get0().asString();
      }
    }
    throw new AssertionError(name);
  }

  static Fail$Exception tkError(Fail$Exception e) {
    // Tk.tkError_1155 raises a block whose field 0 is Protocol's TkError, so this checks where the
    // exception came from. It returns e so that callers can read the message.
    assertSame(Protocol.getGlobal().get0(), e.getValue().get0());
    return e;
  }

  /**
   * A named toplevel under the root, with no options.
   */
  static Value toplevel(String name) throws Exception {
    return NativeApply.apply(Toplevel.getGlobal().get0(), some(string(name)), Value.ZERO, root);
  }

  @Test
  public void toplevelCreateConfigureAndConfigureGet() throws Exception {
    Value toplevel = Toplevel.getGlobal();
    Value named = NativeApply.apply(toplevel.get0(), some(string("named")),
        list(variant(BACKGROUND, string("red")), variant(WIDTH, Value.createLong(120))), root);
    Value unnamed = NativeApply.apply(toplevel.get0(), Value.ZERO, list(variant(HEIGHT, Value.createLong(40))), root);
    assertEquals(".named", named.get0().asString());
    // Without a name, the path comes from the class and a counter shared by all tests, so only the
    // prefix is fixed.
    assertTrue(unnamed.get0().asString().startsWith(".toplevel"));
    // Field 1 takes the options before the widget.
    NativeApply.apply(toplevel.get1(), list(variant(BACKGROUND, string("blue"))), unnamed);
    Value configuration = NativeApply.apply(toplevel.get2(), named);
    assertEquals("red", option(configuration, "-background"));
    assertEquals("120", option(configuration, "-width"));
    configuration = NativeApply.apply(toplevel.get2(), unnamed);
    assertEquals("blue", option(configuration, "-background"));
    assertEquals("40", option(configuration, "-height"));
  }

  @Test
  public void grabSetStatusCurrentRelease() throws Exception {
    Value grab = Grab.getGlobal();
    Value top = toplevel("grabbed");
    // ZERO leaves out the global flag, so the grab is local.
    NativeApply.apply(grab.get2(), Value.ZERO, top);
    assertEquals(LOCAL, NativeApply.apply(grab.get3(), top).asLong());
    // current returns a list whose head is the grabbing widget, both without an option and with
    // Some root.
    assertSame(top, NativeApply.apply(grab.get0(), Value.ZERO, Value.UNIT).get0());
    assertSame(top, NativeApply.apply(grab.get0(), some(root), Value.UNIT).get0());
    NativeApply.apply(grab.get1(), top);
    assertEquals(NONE, NativeApply.apply(grab.get3(), top).asLong());
    // A global grab fails while Tk has not yet shown the new window.
    try {
      NativeApply.apply(grab.get2(), some(Value.createLong(1)), top);
      fail();
    } catch (Fail$Exception e) {
      assertEquals("grab failed: window not viewable", tkError(e).getMessage());
    }
    // update processes Tk's pending events, after which the same global grab succeeds.
    tk("update");
    NativeApply.apply(grab.get2(), some(Value.createLong(1)), top);
    assertEquals(GLOBAL, NativeApply.apply(grab.get3(), top).asLong());
    // Released so that other tests are not blocked by a global grab.
    NativeApply.apply(grab.get1(), top);
  }

  @Test
  public void imageNamesAndTypes() throws Exception {
    tk("image", "create", "photo", "a photo");
    tk("image", "create", "bitmap", "bits");
    // Images persist across tests, so the loop checks that both names are present instead of
    // comparing the whole list.
    boolean photo = false, bitmap = false;
    for (Value l = NativeApply.apply(Image.getGlobal().get0(), Value.UNIT); l.asLong() != 0; l = l.get1()) {
      photo |= l.get0().get0().asLong() == PHOTO && l.get0().get1().asString().equals("a photo");
      bitmap |= l.get0().get0().asLong() == BITMAP && l.get0().get1().asString().equals("bits");
    }
    assertTrue(photo && bitmap);
    try {
      Image.cTKtoCAMLimage_1460(string("missing"));
      fail();
    } catch (Fail$Exception e) {
      assertEquals("image \"missing\" doesn't exist", tkError(e).getMessage());
    }
  }

  @Test
  public void widgetReexportsRawwidgetForTheToplevelJob() throws Exception {
    Value widget = Widget.getGlobal();
    // 29 is the field count of Rawwidget's global; the two globals share each field.
    for (int i = 0; i < 29; i++) {
      assertSame(Rawwidget.getGlobal().get(i), widget.get(i));
    }
    // new_atom only registers ".holder" in Rawwidget and does not create it in Tk, so the next
    // line creates it.
    Value holder = NativeApply.apply(widget.get2(), widget.get0(), some(string("holder")), string("toplevel"));
    tk("toplevel", ".holder");
    // Toplevel.create looks up the parent's path, so the child becomes ".holder.inner".
    Value inner = NativeApply.apply(Toplevel.getGlobal().get0(), some(string("inner")), Value.ZERO, holder);
    assertEquals(".holder.inner", inner.get0().asString());
    assertEquals(".holder", tk("winfo", "parent", ".holder.inner").asString());
  }

  @Test
  public void tkErrorCarriesTksMessage() throws Exception {
    try {
      tk("nosuchcommand", "x");
      fail();
    } catch (Fail$Exception e) {
      assertEquals("invalid command name \"nosuchcommand\"", tkError(e).getMessage());
    }
  }

  /** A button's command: counts the presses and relabels the button through Tk while it runs. */
  public static Value press(Value unit) throws Exception {
    pressed++;
    // Reconfigures the button through Tk while Tk is still running its command, which checks that
    // a callback can call back into Tk.
    CButton.configure_1256(pressedButton, list(Value.createBlock(0, string("pressed " + pressed))));
    return Value.UNIT;
  }

  @Test
  public void buttonCreateConfigureFlashAndInvoke() throws Exception {
    Value cbutton = CButton.getGlobal();
    Value press = Value.createClosure(MethodHandles.lookup().findStatic(LabltkTest.class, "press", MethodType.methodType(Value.class, Value.class)));
    // Option tag 0 is the text and tag 1 the command; press is registered as a callback when the
    // options are converted.
    Value button = NativeApply.apply(cbutton.get0(), Value.ZERO, root, list(Value.createBlock(0, string("Press")), Value.createBlock(1, press)));
    Value inTop = NativeApply.apply(cbutton.get0(), some(string("b")), toplevel("buttons"), list(Value.createBlock(0, string("In top"))));
    Value named = NativeApply.apply(cbutton.get1(), root, string("ok"), list(Value.createBlock(0, string("OK"))));
    // The unnamed button's path ends in the shared counter, so only the prefix is checked.
    assertTrue(button.get0().asString().startsWith(".button"));
    assertEquals(".buttons.b", inTop.get0().asString());
    assertEquals(".ok", named.get0().asString());
    NativeApply.apply(cbutton.get2(), button, list(Value.createBlock(0, string("other"))));
    Value configuration = NativeApply.apply(cbutton.get3(), button);
    assertEquals("other", option(configuration, "-text"));
    // CTk turns a command into "camlcb " followed by the callback id.
    assertTrue(option(configuration, "-command").startsWith("camlcb "));
    assertEquals("In top", option(NativeApply.apply(cbutton.get3(), inTop), "-text"));
    NativeApply.apply(cbutton.get4(), button);
    pressedButton = button;
    int before = pressed;
    // Tk runs the button's command, calling camlcb, which dispatches to press once.
    NativeApply.apply(cbutton.get5(), button);
    assertEquals(before + 1, pressed);
    assertEquals("pressed " + pressed, option(NativeApply.apply(cbutton.get3(), button), "-text"));
  }

  @Test
  public void buttonCommandsRefuseAToplevel() throws Exception {
    try {
      // A toplevel's class is not in the list of classes that a button accepts, so CTk raises
      // before anything reaches Tk.
      NativeApply.apply(CButton.getGlobal().get2(), toplevel("notabutton"), list(Value.createBlock(0, string("x"))));
      fail();
    } catch (Fail$Exception e) {
      assertEquals("bad widget class: toplevel", tkError(e).getMessage());
    }
  }

  @Test
  public void buttonTextComesBackUnchanged() throws Exception {
    // Braces, quotes, $, brackets, a backslash, a newline and a non-ASCII letter: each one is
    // special to Tcl or to the string encoding, and all must round-trip unchanged.
    String text = "a {b \"c\" $d [e] \\ } z\nsecond line é";
    Value button = CButton.create_named_1250(root, string("quoted"), list(Value.createBlock(0, string(text))));
    assertEquals(text, option(CButton.configure_get_1260(button), "-text"));
  }
}
