/*
 * Exposes Tk's grab command as four module functions (current, release, set and status), each of
 * which builds a Tk command from fixed words and converted arguments, runs it through
 * Protocol.tkEval_1042, and converts the reply where one is needed. entry publishes the four as
 * closures in a four-slot "Grab" global. Those closures are built from the MethodHandle fields,
 * which are looked up once during class initialisation through the Linkage cache.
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
import org.ocamljava.runtime.primitives.otherlibs.labltk.CltkMisc;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Grab implements OCamlJavaModule {

    /**
     * Per-thread storage for the module's global block, registered under the name "Grab";
     * getGlobal only reads it back.
     */
    public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Grab");

    /**
     * Per-thread storage for this class's constants, read at the start of every command method;
     * their get0 to get7 accesses match the eight entries built in createConstants.
     */
    private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Grab.class);

    /**
     * Builds the fixed command words as four pairs: ("grab","current"), ("grab","release"),
     * ("grab","set") and ("grab","status"), at positions 0-1, 2-3, 4-5 and 6-7. Each word is
     * wrapped in its own tag-0 block, the same shape tkEval_1042 receives for the converted
     * arguments.
     */
    public static Value createConstants() {
        return Value.createBlock(0, Value.createBlock(0, Value.createString("grab")), Value.createBlock(0, Value.createString("current")), Value.createBlock(0, Value.createString("grab")), Value.createBlock(0, Value.createString("release")), Value.createBlock(0, Value.createString("grab")), Value.createBlock(0, Value.createString("set")), Value.createBlock(0, Value.createString("grab")), Value.createBlock(0, Value.createString("status")));
    }

    public static Value getGlobal() {
        return (Value) GLOBALS.get();
    }

    /**
     * Sends "grab current", adding the displayOf widget only when displayOf is non-zero. In that
     * case its get0() is converted and placed in a one-element list (a cons cell ending in
     * Value.ZERO); otherwise an empty list is sent. Either list is wrapped in a tag-1 block. The
     * reply is split by camltk_splitlist, and each piece is passed through the function in field
     * 25 of Protocol's global. So a reply naming two windows gives a two-element list. The unit
     * argument is ignored.
     */
    public static Value current_1460(Value displayOf, Value unit) throws Fail$Exception, Fatal$Exception {
        final Value constants = (Value) CONSTANTS.get();
        final Value globals_Protocol = (Value) Protocol.GLOBALS.get();
        return List.map_1040(globals_Protocol.get(25), CltkMisc.camltk_splitlist(Protocol.tkEval_1042(Value.createBlock(0, constants.get0(), constants.get1(), Value.createBlock(1, (displayOf.asLong() != 0) ? Value.createBlock(0, Protocol.cCAMLtoTKwidget_1047(displayOf.get0()), Value.ZERO) : Value.ZERO)))));
    }

    /**
     * Sends "grab release" followed by the converted widget, discards Tk's reply, and returns
     * unit.
     */
    public static Value release_1464(Value widget) throws Fail$Exception, Fatal$Exception {
        final Value constants = (Value) CONSTANTS.get();
        Protocol.tkEval_1042(Value.createBlock(0, constants.get2(), constants.get3(), Protocol.cCAMLtoTKwidget_1047(widget)));
        return Value.UNIT;
    }

    /**
     * Sends "grab set", then an optional flag list, then the converted widget. When global is
     * non-zero, its payload is first converted by the function in slot 17 of field 16 of the Tk
     * global, and the result becomes a one-element list. When global is zero, an empty list is
     * sent in the same tag-1 wrapper. Tk's reply is dropped and unit is returned.
     */
    public static Value set_1466(Value global, Value widget) throws Fail$Exception, Fatal$Exception {
        final Value constants = (Value) CONSTANTS.get();
        Protocol.tkEval_1042(Value.createBlock(0, constants.get4(), constants.get5(), Value.createBlock(1, (global.asLong() != 0) ? Value.createBlock(0, NativeApply.apply(AbstractNativeRunner.getGlobal("Tk").get(16).get(17), global.get0()), Value.ZERO) : Value.ZERO), Protocol.cCAMLtoTKwidget_1047(widget)));
        return Value.UNIT;
    }

    /**
     * Sends "grab status" with the converted widget, and returns whatever the function in slot 307
     * of field 16 of the Tk global makes of the raw reply.
     */
    public static Value status_1470(Value widget) throws Fail$Exception, Fatal$Exception {
        final Value constants = (Value) CONSTANTS.get();
        final Value protocol_raw = Protocol.tkEval_1042(Value.createBlock(0, constants.get6(), constants.get7(), Protocol.cCAMLtoTKwidget_1047(widget)));
        return NativeApply.apply(AbstractNativeRunner.getGlobal("Tk").get(16).get(307), protocol_raw);
    }

    /**
     * Creates the four-slot "Grab" global and fills it in the order current, release, set, status.
     * The two-argument functions are given arity 2. Here current_1460 and the other names refer to
     * the MethodHandle fields, not the methods, so those fields must already be initialised, which
     * class initialisation guarantees before this static method runs.
     */
    public static Value entry() throws Fail$Exception, Fatal$Exception {
        final Value grab;
        grab = AbstractNativeRunner.createGlobal("Grab", 4);
        grab.set0(Value.createClosure(current_1460, 2));
        grab.set1(Value.createClosure(release_1464));
        grab.set2(Value.createClosure(set_1466, 2));
        grab.set3(Value.createClosure(status_1470));
        return Value.ZERO;
    }

    /**
     * Resolved while the class is initialised; a lookup failure surfaces as the stored
     * LinkageError at that point.
     */
    public static final MethodHandle current_1460 = currentLinkage();

    /**
     * (Value, Value) -> Value, the signature looked up for current_1460 and set_1466.
     */
    private static MethodType twoArgumentType() {
        final Class<?>[] ptypes = new Class[]{Value.class, Value.class};
        return MethodType.methodType(Value.class, ptypes);
    }

    public static final MethodHandle release_1464 = releaseLinkage();

    /**
     * Value -> Value, the signature looked up for release_1464 and status_1470.
     */
    private static MethodType oneArgumentType() {
        final Class<?>[] ptypes = new Class[]{Value.class};
        return MethodType.methodType(Value.class, ptypes);
    }

    public static final MethodHandle set_1466 = setLinkage();

    public static final MethodHandle status_1470 = statusLinkage();

    /**
     * Remembers the outcome of each method-handle lookup, either the handle or the LinkageError it
     * caused, so that a lookup is never retried once stored.
     */
    private static final class Linkage {

        /**
         * Slot 0 holds current, 1 release, 2 set and 3 status; a null slot means no lookup has
         * been stored yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the outcome only if the slot is still empty, then returns whatever the slot
         * holds. When two threads race, both end up with the first stored Linkage.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same stored error on every call when the lookup failed, so every later user
         * sees the original failure.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target
         * type equals args[2]. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object result;
                if ((result = bootstrap.invokeWithArguments(args)) instanceof CallSite) {
                    final CallSite site = (CallSite) result;
                    if (site.getTarget().type().equals(args[2])) {
                        return result;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts a bootstrap handle only if it takes at least two parameters, the first being a
         * Lookup. Its result is passed through an identity handle of the class in args[2], so a
         * value that cannot convert to that class fails, and that failure is reported as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                final MethodType type;
                if ((type = bootstrap.type()).parameterCount() >= 2 && type.parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. If the exception's cause is already a LinkageError, that
         * cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError replacement;
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            replacement = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(cause.getMessage());
            }
            replacement.initCause((cause.getCause() != null) ? cause.getCause() : cause);
            return replacement;
        }

        /**
         * The cast to T is erased, so t is thrown unchanged even if it is checked; the return type
         * only lets callers write "throw pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Looks up current_1460 at most once per stored outcome. A ReflectiveOperationException is
     * converted by failure, while a LinkageError from the lookup itself is kept directly.
     */
    private static MethodHandle currentLinkage() {
        Linkage linkage;
        if (null == (linkage = Linkage.cells.get(0))) {
            try {
                linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(Grab.class, "current_1460", twoArgumentType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(0, null, Linkage.failure(ex));
            } catch (LinkageError le) {
                linkage = Linkage.keep(0, null, le);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same pattern as currentLinkage, for slot 1 and the one-argument release_1464.
     */
    private static MethodHandle releaseLinkage() {
        Linkage linkage;
        if (null == (linkage = Linkage.cells.get(1))) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Grab.class, "release_1464", oneArgumentType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError le) {
                linkage = Linkage.keep(1, null, le);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same pattern, for slot 2 and the two-argument set_1466.
     */
    private static MethodHandle setLinkage() {
        Linkage linkage;
        if (null == (linkage = Linkage.cells.get(2))) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(Grab.class, "set_1466", twoArgumentType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError le) {
                linkage = Linkage.keep(2, null, le);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same pattern, for slot 3 and the one-argument status_1470.
     */
    private static MethodHandle statusLinkage() {
        Linkage linkage;
        if (null == (linkage = Linkage.cells.get(3))) {
            try {
                linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(Grab.class, "status_1470", oneArgumentType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(3, null, Linkage.failure(ex));
            } catch (LinkageError le) {
                linkage = Linkage.keep(3, null, le);
            }
        }
        return (MethodHandle) linkage.get();
    }

}
