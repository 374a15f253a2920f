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
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

/**
 * Global "Rawwidget", 29 fields, all of which Widget re-exports: [0] the root widget, [1] name
 * (widget -> path string), [2] new_atom (parent, name option, class; arity 3), [3] get_atom (path
 * -> widget); the other fields stay 0. A widget's field 0 is its Tk path: tag 1 [path, class] for
 * a widget this program created, tag 0 [path] for a path Tk reported that the program never
 * created.
 */
@CompiledModule
public final class Rawwidget implements OCamlJavaModule {

  public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Rawwidget");

  private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Rawwidget.class);

  /** Every widget this program created, by path. */
  private static final Map<String, Value> WIDGETS = new HashMap<>();

  /**
   * The counter is shared by every class, so suffixes keep counting. An unnamed Button and then an
   * unnamed Frame under the root give .button1 and .frame2.
   */
  private static int counter;

  public static final MethodHandle name_1100;

  public static final MethodHandle new_atom_1104;

  public static final MethodHandle get_atom_1110;

  static {
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType one = MethodType.methodType(Value.class, Value.class);
      name_1100 = lookup.findStatic(Rawwidget.class, "name_1100", one);
      new_atom_1104 = lookup.findStatic(Rawwidget.class, "new_atom_1104", one.appendParameterTypes(Value.class, Value.class));
      get_atom_1110 = lookup.findStatic(Rawwidget.class, "get_atom_1110", one);
    } catch (ReflectiveOperationException cause) {
      throw new ExceptionInInitializerError(cause);
    }
  }

  /**
   * 0 the root's path, 1 its class.
   */
  public static Value createConstants() {
    return Value.createBlock(0, Value.createString("."), Value.createString("toplevel"));
  }

  public static Value getGlobal() {
    return (Value) GLOBALS.get();
  }

  public static Value name_1100(Value widget) {
    return widget.get0();
  }

  /**
   * A new widget under the parent, named by the option or, without one, by its class and a
   * counter, lower-case as Tk requires.
   */
  public static Value new_atom_1104(Value parent, Value name, Value clas) {
    String child = name.asLong() != 0 ? name.get0().asString() : clas.asString().toLowerCase() + ++counter;
    String path = parent.get0().asString();
    // The root's path is a single dot, so its child b becomes .b rather than ..b. Under .f the
    // same child becomes .f.b.
    Value widget = Value.createBlock(1, Value.createString((path.equals(".") ? "" : path) + "." + child), clas);
    // A second widget with the same path replaces the first in the map.
    WIDGETS.put(widget.get0().asString(), widget);
    return widget;
  }

  public static Value get_atom_1110(Value path) {
    Value widget = WIDGETS.get(path.asString());
    // An unknown path gives a fresh tag 0 block that is not stored, so each call allocates a new
    // one.
    return widget != null ? widget : Value.createBlock(0, path);
  }

  public static Value entry() throws Fail$Exception, Fatal$Exception {
    Value constants = (Value) CONSTANTS.get();
    Value root = Value.createBlock(1, constants.get0(), constants.get1());
    // The root is registered so that get_atom of the root's path returns it with the class
    // toplevel.
    WIDGETS.put(root.get0().asString(), root);
    // The global has 29 fields, and only fields 0 to 3 are set here.
    Value rawwidget = AbstractNativeRunner.createGlobal("Rawwidget", 29);
    rawwidget.set0(root);
    rawwidget.set1(Value.createClosure(name_1100));
    rawwidget.set2(Value.createClosure(new_atom_1104, 3));
    rawwidget.set3(Value.createClosure(get_atom_1110));
    return Value.ZERO;
  }

}
