/*
 * Registers the module global Toplevel with three closures, over create_1460, configure_1465 and
 * configure_get_1469. create_1460 wraps a name in a closure over fun_1473 and applies a function
 * taken from field 250 of field 16 of the Tk global to that closure. When fun_1473 runs, it builds
 * a widget with Rawwidget.new_atom_1104, reads the widget's path and sends a command made of a
 * constant, the path and the options to Protocol.tkEval_1042. configure_1465 passes a fun_1479
 * closure through the same Tk function, while configure_get_1469 evaluates a widget-plus-constant
 * command directly. The static initializer resolves the five method handles once and caches each
 * lookup result or error in its Linkage slot.
 */
package ocaml.otherlibs.labltk;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Toplevel implements OCamlJavaModule {

/**
 * These five handle fields match slots 0 to 4 of Linkage.cells in declaration order and are filled
 * by the static initializer.
 */
public static final MethodHandle fun_1473;

public static final MethodHandle fun_1479;

public static final MethodHandle create_1460;

public static final MethodHandle configure_1465;

public static final MethodHandle configure_get_1469;

/**
 * Keyed by the same name that entry passes to createGlobal; getGlobal reads it back with a cast.
 */
public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Toplevel");

/**
 * Each method that uses a constant reads this storage with a cast to Value and indexes it with
 * get0 to get3, matching the four fields laid out in createConstants.
 */
private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Toplevel.class);

/**
 * Field 0 is the bare string "toplevel" handed to new_atom_1104; fields 1 to 3 wrap a string in a
 * tag-0 block so they can sit directly inside a command: field 1 heads the fun_1473 command, field
 * 2 follows the widget in fun_1479, and field 3 follows it in configure_get_1469.
 */
public static Value createConstants(){
  return Value.createBlock(
    /* native tag */ 0,
    /* string */ Value.createString("toplevel"),
    /* native block. */Value.createBlock(
    /* native tag */ 0,
    /* string */ Value.createString("toplevel")),
    /* native block. */Value.createBlock(
    /* native tag */ 0,
    /* string */ Value.createString("configure")),
    /* native block. */Value.createBlock(
    /* native tag */ 0,
    /* string */ Value.createString("configure")));
}

public static Value getGlobal(){
  return (Value) GLOBALS.get();
}

/**
 * Called with v_opts and v_parent when the arity-2 closure from create_1460 is applied, with that
 * closure arriving as v_env; it returns the new widget and drops the tkEval_1042 result.
 */
public static Value fun_1473(final Value v_opts, final Value v_parent, final Value v_env) throws Fail$Exception, Fatal$Exception {
  Value c, widget;
  c = (Value) CONSTANTS.get();
  // v_env is the closure built in create_1460; its field 3 holds the name stored there.
  widget = Rawwidget.new_atom_1104(
    v_parent,
    v_env.get3(),
    c.get0());
  /* field 0 of the atom for tags -2 and -1, unit otherwise */
  final Value v_path;
// Both matched tags take field 0, so for any other tag the command carries unit where the path
// would go.
v_path = widget.switchTag() == -2
      ?
    widget.get0()
    :
   widget.switchTag() == -1
      ?
    widget.get0()
      :
    Value.UNIT;
  // The command is a tag-0 block of three parts: the constant block holding "toplevel", a tag-0
  // block holding the path and a tag-1 block holding v_opts.
  Protocol.tkEval_1042(
    Value.createBlock(
    /* native tag */ 0,
    c.get1(),
    /* native block. */Value.createBlock(
    /* native tag */ 0,
    /* variable */ v_path),
    /* native block. */Value.createBlock(
    /* native tag */ 1,
    /* variable */ v_opts)));
  return widget;
}

/**
 * Reached through the arity-2 closure made in configure_1465, with the arguments first and the
 * widget second; the widget is converted with Protocol.cCAMLtoTKwidget_1047 and goes first in the
 * command, followed by the "configure" constant and a tag-1 block of v_args, and the method always
 * returns unit.
 */
public static Value fun_1479(final Value v_args, final Value v_w) throws Fail$Exception, Fatal$Exception {
  Value c;
  c = (Value) CONSTANTS.get();
  Protocol.tkEval_1042(
    Value.createBlock(
    /* native tag */ 0,
    Protocol.cCAMLtoTKwidget_1047(
    /* variable */ v_w),
    c.get2(),
    /* native block. */Value.createBlock(
    /* native tag */ 1,
    /* variable */ v_args)));
  return Value.UNIT;
}

public static Value create_1460(final Value v_name) throws Fail$Exception, Fatal$Exception {
  Value f, closure;
  // The function is looked up again on every call, so it reflects whatever the Tk global holds at
  // that moment.
  f = AbstractNativeRunner.getGlobal("Tk").get(16).get(250);
  // Arity 2 matches v_opts and v_parent; the closure itself reaches fun_1473 as v_env.
  closure = Value.createClosure(
    /* size */ 4).setClosure(
    /* static handle */ fun_1473,
    /* arity */ 2);
  // The name goes in field 3 of a size-4 closure, the field fun_1473 reads back from v_env.
  closure.set3(
    /* variable */ v_name);
  return NativeApply.apply(
    /* function */ f,
    /* argument */ closure);
}

/**
 * Unlike create_1460, this applies the Tk function to two arguments at once: a fresh closure over
 * fun_1479 and v_eta, which is passed on untouched.
 */
public static Value configure_1465(final Value v_eta) throws Fail$Exception, Fatal$Exception {
  return NativeApply.apply(
    /* function */ AbstractNativeRunner.getGlobal("Tk").get(16).get(250),
    Value.createClosure(
    /* static handle */ fun_1479,
    /* arity */ 2),
    /* variable */ v_eta);
}

/**
 * Builds a two-part tag-0 command, the converted widget followed by the "configure" constant in
 * field 3, and returns the tkEval_1042 result itself, unlike fun_1479.
 */
public static Value configure_get_1469(final Value v_w) throws Fail$Exception, Fatal$Exception {
  Value c;
  c = (Value) CONSTANTS.get();
  return Protocol.tkEval_1042(
    /* native block. */Value.createBlock(
    /* native tag */ 0,
    Protocol.cCAMLtoTKwidget_1047(
    /* variable */ v_w),
    c.get3()));
}

public static Value entry() throws Fail$Exception, Fatal$Exception {
  Value block;
  // Three fields, one per exported closure: field 0 holds create, field 1 configure and field 2
  // configure_get.
  block = AbstractNativeRunner.createGlobal("Toplevel", 3);
  block.set0(
    Value.createClosure(
    /* static handle */ create_1460));
  block.set1(
    Value.createClosure(
    /* static handle */ configure_1465));
  block.set2(
    Value.createClosure(
    /* static handle */ configure_get_1469));
  return Value.ZERO;
}

static {
  // Each helper resolves its own slot, and a stored error is thrown from class initialization,
  // which stops the later fields from being set.
  fun_1473 = createTopWidgetHandle();
  fun_1479 = configureTopWidgetHandle();
  create_1460 = createHandle();
  configure_1465 = configureHandle();
  configure_get_1469 = configureGetHandle();
}

/**
 * Holds the outcome of one handle lookup, either the found value or the error to rethrow, and
 * shares results per slot through cells.
 */
private static final class Linkage {

  static Object site(java.lang.invoke.MethodHandle bootstrap, Object[] arguments) {
    try {
      Object result = bootstrap.invokeWithArguments(arguments);
      if (!(result instanceof java.lang.invoke.CallSite)) {
        throw new ClassCastException();
      }
      java.lang.invoke.CallSite site = (java.lang.invoke.CallSite)result;
      if (!site.getTarget().type().equals(arguments[2])) {
        throw new java.lang.invoke.WrongMethodTypeException();
      }
      return result;
    } catch (Error throwable) {
      throw throwable;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  static Object constant(java.lang.invoke.MethodHandle bootstrap, Object[] arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return java.lang.invoke.MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error throwable) {
      throw throwable;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  /**
   * Turns a reflective lookup failure into the matching LinkageError: a LinkageError already
   * inside is returned as is, otherwise IncompatibleClassChangeError is the default and the later
   * checks pick a narrower type, so a NoSuchMethodException with no cause becomes a
   * NoSuchMethodError whose cause is that exception.
   */
  static LinkageError failure(ReflectiveOperationException cause) {
    if (cause.getCause() instanceof LinkageError) {
      return (LinkageError)cause.getCause();
    }
    LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) {
      failure = new IllegalAccessError(cause.getMessage());
    }
    if (cause instanceof NoSuchMethodException) {
      failure = new NoSuchMethodError(cause.getMessage());
    }
    if (cause instanceof NoSuchFieldException) {
      failure = new NoSuchFieldError(cause.getMessage());
    }
    failure.initCause(cause.getCause() == null ? cause : cause.getCause());
    return failure;
  }

  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T)throwable;
  }

  /**
   * One cell per handle, indexed 0 to 4 by the five lookup helpers below.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(5);

  final Object value;

  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet keeps only the first stored outcome; a thread that loses the race gets the
   * winner's Linkage back from the following read, so every caller sees one result per slot.
   */
  static Linkage keep(int slot, Object value, LinkageError error) {
    cells.compareAndSet(slot, null, new Linkage(value, error));
    return cells.get(slot);
  }

  /**
   * A failed lookup throws the same stored error on every call instead of retrying.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

}

/**
 * An empty slot triggers the lookup; a filled slot is reused, including a stored failure.
 */
private static java.lang.invoke.MethodHandle createTopWidgetHandle() {
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      // The type must match fun_1473's three Value parameters and Value result exactly, or
      // findStatic fails and the error is cached.
      linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(Toplevel.class, "fun_1473", threeArgumentType()), null);
    } catch (ReflectiveOperationException throwable) {
      // Reflective failures are converted by failure, while a LinkageError thrown by the lookup is
      // cached as is.
      linkage = Linkage.keep(0, null, Linkage.failure(throwable));
    } catch (LinkageError throwable) {
      linkage = Linkage.keep(0, null, throwable);
    }
  }
  return (java.lang.invoke.MethodHandle)linkage.get();
}

/**
 * Gives the shape of fun_1473; twoArgumentType and oneArgumentType give the shapes for the other
 * four handles.
 */
private static java.lang.invoke.MethodType threeArgumentType() {
  Class<?>[] parameters = {Value.class, Value.class, Value.class};
  return java.lang.invoke.MethodType.methodType(Value.class, parameters);
}

/**
 * Same pattern as createTopWidgetHandle, on slot 1 for fun_1479.
 */
private static java.lang.invoke.MethodHandle configureTopWidgetHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Toplevel.class, "fun_1479", twoArgumentType()), null);
    } catch (ReflectiveOperationException throwable) {
      linkage = Linkage.keep(1, null, Linkage.failure(throwable));
    } catch (LinkageError throwable) {
      linkage = Linkage.keep(1, null, throwable);
    }
  }
  return (java.lang.invoke.MethodHandle)linkage.get();
}

private static java.lang.invoke.MethodType twoArgumentType() {
  Class<?>[] parameters = {Value.class, Value.class};
  return java.lang.invoke.MethodType.methodType(Value.class, parameters);
}

/**
 * Slot 2, for create_1460.
 */
private static java.lang.invoke.MethodHandle createHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(Toplevel.class, "create_1460", oneArgumentType()), null);
    } catch (ReflectiveOperationException throwable) {
      linkage = Linkage.keep(2, null, Linkage.failure(throwable));
    } catch (LinkageError throwable) {
      linkage = Linkage.keep(2, null, throwable);
    }
  }
  return (java.lang.invoke.MethodHandle)linkage.get();
}

private static java.lang.invoke.MethodType oneArgumentType() {
  Class<?>[] parameters = {Value.class};
  return java.lang.invoke.MethodType.methodType(Value.class, parameters);
}

/**
 * Slot 3, for configure_1465, which shares oneArgumentType with slots 2 and 4.
 */
private static java.lang.invoke.MethodHandle configureHandle() {
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(Toplevel.class, "configure_1465", oneArgumentType()), null);
    } catch (ReflectiveOperationException throwable) {
      linkage = Linkage.keep(3, null, Linkage.failure(throwable));
    } catch (LinkageError throwable) {
      linkage = Linkage.keep(3, null, throwable);
    }
  }
  return (java.lang.invoke.MethodHandle)linkage.get();
}

/**
 * Slot 4, for configure_get_1469, the last index that cells, sized 5, can hold.
 */
private static java.lang.invoke.MethodHandle configureGetHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(Toplevel.class, "configure_get_1469", oneArgumentType()), null);
    } catch (ReflectiveOperationException throwable) {
      linkage = Linkage.keep(4, null, Linkage.failure(throwable));
    } catch (LinkageError throwable) {
      linkage = Linkage.keep(4, null, throwable);
    }
  }
  return (java.lang.invoke.MethodHandle)linkage.get();
}

}
