/*
 * Provides Tk button operations to OCaml code running on the JVM: creating a button with or
 * without a given name, setting its options, reading them back, flashing it and invoking it. Each
 * operation fetches helper functions from the CTk global block, builds a command block from the
 * thread-local constants, and passes it to a CTk function through NativeApply. Option lists are
 * converted by mapping a three-slot closure over them, and that closure's slot 2 holds the target
 * widget. Static initializers resolve every MethodHandle field into Linkage.cells before entry
 * runs, and entry publishes the six operations as closures in the CButton global.
 */
package ocaml.otherlibs.labltk;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ocaml.stdlib.List;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

// Module CButton
@CompiledModule
public final class CButton implements OCamlJavaModule {
	/**
	 * Per-thread holder for the constant block; each operation casts its current value to Value
	 * and reads slots by position.
	 */
	private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(CButton.class);
	
	/**
	 * Keyed by the same module name that entry passes to createGlobal.
	 */
	public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("CButton");
	
	public static Value createConstants() {
		// The eight slots are read by position below: 0 and 2 are creation names, 1 and 3 are the
		// command for a new widget, 4 for configure, 5 for configure_get, 6 flash, 7 invoke.
		// Reordering them changes which Tk command is sent.
		return Value.createBlock(0, Value.createString("button"), Value.createBlock(0, Value.createString("button")), Value.createString("button"), Value.createBlock(0, Value.createString("button")), Value.createBlock(0, Value.createString("configure")), Value.createBlock(0, Value.createString("configure")), Value.createBlock(0, Value.createString("flash")), Value.createBlock(0, Value.createString("invoke")));
	}
	
	public static Value getGlobal() {
		return (Value) GLOBALS.get();
	}
	
	// Converts one option for the widget stored in the closure environment
	public static Value fun_1268(Value x, Value env) throws Fail$Exception, Fatal$Exception {
		// The converter and the kind argument are looked up in CTk on every call rather than
		// cached, so they follow whatever CTk holds at that moment; the widget comes from closure
		// slot 2, which the caller sets before mapping.
		Value table = AbstractNativeRunner.getGlobal("CTk").get(21);
		Value converter = table.get(112);
		Value kind = AbstractNativeRunner.getGlobal("CTk").get(21).get(109);
		return NativeApply.apply(converter, env.get2(), kind, x);
	}
	
	/**
	 * Resolves fun_1268 against the (Value, Value) -> Value type and keeps the handle or the error
	 * in cell 0; if resolution failed, get rethrows the error, so initializing the field below
	 * fails too.
	 */
	private static MethodHandle handleFun1268() {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(CButton.class, "fun_1268", twoArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(0, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(0, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	/**
	 * Static fields initialize in textual order, but create_1244 reads this handle only when it
	 * runs, so the order here does not matter for it.
	 */
	public static final MethodHandle fun_1268 = CButton.handleFun1268();
	
	/**
	 * Same conversion as fun_1268, held in its own cell 1; create_named_1250 uses it.
	 */
	public static Value fun_1272(Value x, Value env) throws Fail$Exception, Fatal$Exception {
		Value table = AbstractNativeRunner.getGlobal("CTk").get(21);
		Value converter = table.get(112);
		Value kind = AbstractNativeRunner.getGlobal("CTk").get(21).get(109);
		return NativeApply.apply(converter, env.get2(), kind, x);
	}
	
	private static MethodHandle handleFun1272() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CButton.class, "fun_1272", twoArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(1, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(1, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	public static final MethodHandle fun_1272 = CButton.handleFun1272();
	
	/**
	 * Same conversion again, in cell 2; configure_1256 uses it.
	 */
	public static Value fun_1276(Value x, Value env) throws Fail$Exception, Fatal$Exception {
		Value table = AbstractNativeRunner.getGlobal("CTk").get(21);
		Value converter = table.get(112);
		Value kind = AbstractNativeRunner.getGlobal("CTk").get(21).get(109);
		return NativeApply.apply(converter, env.get2(), kind, x);
	}
	
	private static MethodHandle handleFun1276() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(CButton.class, "fun_1276", twoArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(2, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(2, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	public static final MethodHandle fun_1276 = CButton.handleFun1276();
	
	/**
	 * Creates the widget under parent from name and constant slot 0, then sends a block holding
	 * constant slot 1, the new widget's name and the converted options. The value returned is the
	 * created widget, not the reply of the send.
	 */
	public static Value create_1244(Value name, Value parent, Value options) throws Fail$Exception, Fatal$Exception {
		Value constants = (Value) CONSTANTS.get();
		Value create = AbstractNativeRunner.getGlobal("CTk").get0().get5();
		Value result = NativeApply.apply(create, parent, name, constants.get0());
		Value send = AbstractNativeRunner.getGlobal("CTk").get1().get(14);
		Value command = constants.get1();
		// The name sent is computed from the created widget, not taken from the name argument.
		Value widgetName = AbstractNativeRunner.getGlobal("CTk").get0().get2();
		Value nameBlock = Value.createBlock(0, NativeApply.apply(widgetName, result));
		// fun_1268 reads its widget from env slot 2, so set2 must run before List.map applies the
		// closure.
		Value closure = Value.createClosure(3).setClosure(CButton.fun_1268);
		closure.set2(result);
		// The option list is wrapped in a tag-1 block and the name in a tag-0 block; the outer
		// tag-0 block holds the command, the name and the options in that order.
		NativeApply.apply(send, Value.createBlock(0, command, nameBlock, Value.createBlock(1, List.map_1040(closure, options))));
		return result;
	}
	
	/**
	 * Unlike create_1244, this takes parent before name, wraps name in a tag-0 block before
	 * passing it to the creator, and uses constant slots 2 and 3 and fun_1272.
	 */
	public static Value create_named_1250(Value parent, Value name, Value options) throws Fail$Exception, Fatal$Exception {
		Value constants = (Value) CONSTANTS.get();
		Value create = AbstractNativeRunner.getGlobal("CTk").get0().get5();
		Value result = NativeApply.apply(create, parent, Value.createBlock(0, name), constants.get2());
		Value send = AbstractNativeRunner.getGlobal("CTk").get1().get(14);
		Value command = constants.get3();
		Value widgetName = AbstractNativeRunner.getGlobal("CTk").get0().get2();
		Value nameBlock = Value.createBlock(0, NativeApply.apply(widgetName, result));
		Value closure = Value.createClosure(3).setClosure(CButton.fun_1272);
		closure.set2(result);
		NativeApply.apply(send, Value.createBlock(0, command, nameBlock, Value.createBlock(1, List.map_1040(closure, options))));
		return result;
	}
	
	/**
	 * Unlike creation, the send block puts the checked target first and the command second, and
	 * the send's result is returned to the caller.
	 */
	public static Value configure_1256(Value widget, Value options) throws Fail$Exception, Fatal$Exception {
		Value constants = (Value) CONSTANTS.get();
		Value send = AbstractNativeRunner.getGlobal("CTk").get1().get(14);
		Value checkClass = AbstractNativeRunner.getGlobal("CTk").get1().get(24);
		// The target is the widget's path, once CTk has checked the widget's class against the
		// classes that button commands accept; every per-widget command below does the same.
		Value target = NativeApply.apply(checkClass, AbstractNativeRunner.getGlobal("CTk").get0().get(9), widget);
		Value command = constants.get4();
		Value closure = Value.createClosure(3).setClosure(CButton.fun_1276);
		// Here slot 2 gets the widget value itself, while creation stores the value returned by
		// the creator.
		closure.set2(widget);
		return NativeApply.apply(send, Value.createBlock(0, target, command, Value.createBlock(1, List.map_1040(closure, options))));
	}
	
	/**
	 * Uses the CTk function at index 13 of slot 1 instead of the sender, with constant slot 5, and
	 * returns what that function returns.
	 */
	public static Value configure_get_1260(Value widget) throws Fail$Exception, Fatal$Exception {
		Value constants = (Value) CONSTANTS.get();
		Value cget = AbstractNativeRunner.getGlobal("CTk").get1().get(13);
		Value checkClass = AbstractNativeRunner.getGlobal("CTk").get1().get(24);
		Value target = NativeApply.apply(checkClass, AbstractNativeRunner.getGlobal("CTk").get0().get(9), widget);
		return NativeApply.apply(cget, Value.createBlock(0, target, constants.get5()));
	}
	
	/**
	 * Sends a two-element block, the target followed by constant slot 6, with no options.
	 */
	public static Value flash_1263(Value widget) throws Fail$Exception, Fatal$Exception {
		Value constants = (Value) CONSTANTS.get();
		Value send = AbstractNativeRunner.getGlobal("CTk").get1().get(14);
		Value checkClass = AbstractNativeRunner.getGlobal("CTk").get1().get(24);
		Value target = NativeApply.apply(checkClass, AbstractNativeRunner.getGlobal("CTk").get0().get(9), widget);
		return NativeApply.apply(send, Value.createBlock(0, target, constants.get6()));
	}
	
	/**
	 * Same shape as flash_1263 but uses constant slot 7; the sender's result is returned.
	 */
	public static Value invoke_1265(Value widget) throws Fail$Exception, Fatal$Exception {
		Value constants = (Value) CONSTANTS.get();
		Value send = AbstractNativeRunner.getGlobal("CTk").get1().get(14);
		Value checkClass = AbstractNativeRunner.getGlobal("CTk").get1().get(24);
		Value target = NativeApply.apply(checkClass, AbstractNativeRunner.getGlobal("CTk").get0().get(9), widget);
		return NativeApply.apply(send, Value.createBlock(0, target, constants.get7()));
	}
	
	/**
	 * Fills the six-slot CButton global in the order create, create_named, configure,
	 * configure_get, flash, invoke, so reordering these calls changes which function a positional
	 * lookup finds. Multi-argument closures get their arity (3, 3, 2); single-argument ones do
	 * not. Returns Value.ZERO.
	 */
	public static Value entry() throws Fail$Exception, Fatal$Exception {
		Value module = AbstractNativeRunner.createGlobal("CButton", 6);
		module.set0(Value.createClosure(CButton.create_1244, 3));
		module.set1(Value.createClosure(CButton.create_named_1250, 3));
		module.set2(Value.createClosure(CButton.configure_1256, 2));
		module.set3(Value.createClosure(CButton.configure_get_1260));
		module.set4(Value.createClosure(CButton.flash_1263));
		module.set5(Value.createClosure(CButton.invoke_1265));
		return Value.ZERO;
	}
	
	/**
	 * Cells 0 to 8 map one to one onto the nine handle fields; reusing a cell number would hand
	 * back another function's handle.
	 */
	private static MethodHandle handleCreate() {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(CButton.class, "create_1244", threeArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(3, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(3, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	/**
	 * Also used by entry to build the closure in slot 0.
	 */
	public static final MethodHandle create_1244 = CButton.handleCreate();
	
	private static MethodHandle handleCreateNamed() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(CButton.class, "create_named_1250", threeArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(4, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(4, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	public static final MethodHandle create_named_1250 = CButton.handleCreateNamed();
	
	private static MethodHandle handleConfigure() {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, MethodHandles.lookup().findStatic(CButton.class, "configure_1256", twoArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(5, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(5, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	public static final MethodHandle configure_1256 = CButton.handleConfigure();
	
	private static MethodHandle handleConfigureGet() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(CButton.class, "configure_get_1260", oneArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(6, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(6, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	public static final MethodHandle configure_get_1260 = CButton.handleConfigureGet();
	
	private static MethodHandle handleFlash() {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, MethodHandles.lookup().findStatic(CButton.class, "flash_1263", oneArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(7, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(7, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	public static final MethodHandle flash_1263 = CButton.handleFlash();
	
	private static MethodHandle handleInvoke() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(CButton.class, "invoke_1265", oneArgumentType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = Linkage.keep(8, null, Linkage.failure(cause));
			} catch (LinkageError cause) {
				linkage = Linkage.keep(8, null, cause);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	public static final MethodHandle invoke_1265 = CButton.handleInvoke();
	
	/**
	 * Every function here takes and returns only Value, so arity alone picks the type findStatic
	 * must match; a mismatch ends up as a NoSuchMethodError through failure.
	 */
	private static MethodType twoArgumentType() {
		Class<?>[] types = {Value.class, Value.class};
		return MethodType.methodType(Value.class, types);
	}
	
	private static MethodType threeArgumentType() {
		Class<?>[] types = {Value.class, Value.class, Value.class};
		return MethodType.methodType(Value.class, types);
	}
	
	private static MethodType oneArgumentType() {
		Class<?>[] types = {Value.class};
		return MethodType.methodType(Value.class, types);
	}
	
	// Caches each resolved method handle, or the error raised while resolving it
	private static final class Linkage {
		public final Object value;
		public final LinkageError error;
		/**
		 * Nine cells, indices 0 to 8, one for each handle field in this class.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
		
		public Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		/**
		 * compareAndSet lets only the first writer fill a cell; a thread that loses the race gets
		 * the stored entry back, so all threads share one result per cell even if several passed
		 * the null check.
		 */
		public static Linkage keep(int cell, Object produced, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(produced, error));
			return cells.get(cell);
		}
		
		/**
		 * The stored error is thrown again on every call, so a failed resolution fails each later
		 * lookup in the same way.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}
		
		/**
		 * Runs the bootstrap with parameters and accepts only a CallSite whose target type equals
		 * parameters[2]. Errors pass through unchanged; any other throwable, including the
		 * ClassCastException and WrongMethodTypeException raised here, is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... parameters) {
			try {
				Object produced = bootstrap.invokeWithArguments(parameters);
				if (!(produced instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) produced).getTarget().type().equals(parameters[2]))
					throw new WrongMethodTypeException();
				return produced;
			} catch (Error cause) {
				throw cause;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}
		
		/**
		 * Requires a bootstrap with at least two parameters whose first is a Lookup. The identity
		 * handle for the class in parameters[2], called through invoke, converts the bootstrap
		 * result to that type; a result of the wrong type throws, and the catch wraps that in
		 * BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... parameters) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
			} catch (Error cause) {
				throw cause;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}
		
		/**
		 * Turns a reflective exception into the matching LinkageError; a cause that is already a
		 * LinkageError is returned as it is. Later checks replace the IncompatibleClassChangeError
		 * default; for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
		 * whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		
		/**
		 * The unchecked cast to T lets a checked Throwable be thrown without declaring it. The
		 * method always throws, and its return type lets a caller write throw pass(cause).
		 */
		public static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}
	}
}
