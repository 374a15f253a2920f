/*
 * Builds the module global Widget as a 29-field block whose fields 0 to 28 are taken one for one
 * from the block stored in Rawwidget.GLOBALS, adding no values of its own. It has no constants, so
 * createConstants returns an empty block, and entry is the only method that fills anything.
 */
package ocaml.otherlibs.labltk;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Widget implements OCamlJavaModule {

public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Widget");

private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Widget.class);

/**
 * An empty tag-0 block, since no method here reads a constant.
 */
public static Value createConstants(){
  return Value.createBlock(
    /* native tag */ 0);
}

/**
 * Reads this module's entry in GLOBALS with an unchecked cast to Value.
 */
public static Value getGlobal(){
  return (Value) GLOBALS.get();
}

public static Value entry() throws Fail$Exception, Fatal$Exception {
  /* re-exports every field of Rawwidget */
  Value block, rawwidget;
  // Size 29 matches the copied indices 0 to 28, so the two blocks line up field for field.
  block = AbstractNativeRunner.createGlobal("Widget", 29);
  // Rawwidget's block is read straight from its thread-local storage rather than through a
  // getGlobal call, and every copy below comes from this one reference.
  rawwidget = (Value) Rawwidget.GLOBALS.get();
  block.set0(
    rawwidget.get0());
  block.set1(
    rawwidget.get1());
  block.set2(
    rawwidget.get2());
  block.set3(
    rawwidget.get3());
  block.set4(
    rawwidget.get4());
  block.set5(
    rawwidget.get5());
  block.set6(
    rawwidget.get6());
  block.set7(
    rawwidget.get7());
  // From field 8 on, the copy uses the indexed set and get with the same index on both sides,
  // instead of the numbered accessors.
  block.set(
    /* field */ 8,
    rawwidget.get(8));
  block.set(
    /* field */ 9,
    rawwidget.get(9));
  block.set(
    /* field */ 10,
    rawwidget.get(10));
  block.set(
    /* field */ 11,
    rawwidget.get(11));
  block.set(
    /* field */ 12,
    rawwidget.get(12));
  block.set(
    /* field */ 13,
    rawwidget.get(13));
  block.set(
    /* field */ 14,
    rawwidget.get(14));
  block.set(
    /* field */ 15,
    rawwidget.get(15));
  block.set(
    /* field */ 16,
    rawwidget.get(16));
  block.set(
    /* field */ 17,
    rawwidget.get(17));
  block.set(
    /* field */ 18,
    rawwidget.get(18));
  block.set(
    /* field */ 19,
    rawwidget.get(19));
  block.set(
    /* field */ 20,
    rawwidget.get(20));
  block.set(
    /* field */ 21,
    rawwidget.get(21));
  block.set(
    /* field */ 22,
    rawwidget.get(22));
  block.set(
    /* field */ 23,
    rawwidget.get(23));
  block.set(
    /* field */ 24,
    rawwidget.get(24));
  block.set(
    /* field */ 25,
    rawwidget.get(25));
  block.set(
    /* field */ 26,
    rawwidget.get(26));
  block.set(
    /* field */ 27,
    rawwidget.get(27));
  block.set(
    /* field */ 28,
    rawwidget.get(28));
  // Returns ZERO once all fields are set, as Toplevel.entry does.
  return Value.ZERO;
}

}
