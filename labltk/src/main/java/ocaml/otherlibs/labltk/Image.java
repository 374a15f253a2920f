/*
 * Exposes Tk's image command as two functions: one turns an image name into a tagged value by
 * asking Tk for its type, and one lists all image names and types each of them. names_1463 reaches
 * the typing function through slot 1 of the module's own global, which entry fills. So entry must
 * run before names is used. Method handles for both functions are looked up once during class
 * initialisation through the Linkage cache.
 */
package ocaml.otherlibs.labltk;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ocaml.stdlib.List;
import ocaml.stdlib.Pervasives;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.primitives.otherlibs.labltk.CltkMisc;
import org.ocamljava.runtime.primitives.stdlib.Str;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Image implements OCamlJavaModule {

    /**
     * Per-thread storage for this class's constants; get0 to get7 match the eight entries of
     * createConstants.
     */
    private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Image.class);

    public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Image");

    /**
     * Holds the words for "image type" (positions 0-1) and "image names" (6-7), each as a tag-0
     * block. Between them are the two type strings compared against, then the prefix and closing
     * quote of the error message.
     */
    public static Value createConstants() {
        return Value.createBlock(0, Value.createBlock(0, Value.createString("image")), Value.createBlock(0, Value.createString("type")), Value.createString("bitmap"), Value.createString("photo"), Value.createString("unknown image type \""), Value.createString("\""), Value.createBlock(0, Value.createString("image")), Value.createBlock(0, Value.createString("names")));
    }

    public static Value getGlobal() {
        return (Value) GLOBALS.get();
    }

    /**
     * Asks for the type of the image name and tags the reply. "bitmap" gives a block holding
     * BITMAP and the name, and "photo" gives one holding PHOTO and the name. The name itself is
     * kept unchanged.
     */
    public static Value cTKtoCAMLimage_1460(Value name) throws Fail$Exception, Fatal$Exception {
        final Value constants = (Value) CONSTANTS.get();
        final Value globals_Protocol = (Value) Protocol.GLOBALS.get();
        Value protocol_raw;
        Value result;
        // The reply is kept in protocol_raw so that the same text can be compared against "photo"
        // and, if neither type matches, placed in the error message.
        if (Str.caml_string_notequal(protocol_raw = Protocol.tkEval_1042(Value.createBlock(0, constants.get0(), constants.get1(), Value.createBlock(0, name))), constants.get2()).asLong() != 0) {
            if (Str.caml_string_notequal(protocol_raw, constants.get3()).asLong() != 0) {
                // Raises an exception whose first field comes from field 0 of Protocol's global,
                // with a message built by concatenation. For a reply of pixmap, the message reads:
                // unknown image type "pixmap".
                Fail.raise(Value.createBlock(0, globals_Protocol.get0(), Pervasives.__1102(constants.get4(), Pervasives.__1102(protocol_raw, constants.get5()))));
                result = Value.UNIT;
            } else {
                result = Value.createBlock(0, PHOTO, name);
            }
        } else {
            result = Value.createBlock(0, BITMAP, name);
        }
        return result;
    }

    /**
     * Sends "image names", splits the reply into separate names, and maps each through slot 1 of
     * the Image global, the cTKtoCAMLimage closure that entry installs. A reply naming three
     * images therefore issues three further "image type" queries and yields three tagged values.
     * Any name with an unrecognised type makes the whole call raise.
     */
    public static Value names_1463(Value unit) throws Fail$Exception, Fatal$Exception {
        final Value constants = (Value) CONSTANTS.get();
        final Value globals_Image = (Value) GLOBALS.get();
        return List.map_1040(globals_Image.get1(), CltkMisc.camltk_splitlist(Protocol.tkEval_1042(Value.createBlock(0, constants.get6(), constants.get7()))));
    }

    // The hashes of the variants `Bitmap and `Photo.
    public static final Value BITMAP = Value.createLong(631276559);
    public static final Value PHOTO = Value.createLong(-719243118);

    /**
     * Creates the two-slot "Image" global. Slot 1 receives the typing function and slot 0 the
     * names function; names depends on slot 1 being set.
     */
    public static Value entry() throws Fail$Exception, Fatal$Exception {
        final Value image;
        image = AbstractNativeRunner.createGlobal("Image", 2);
        image.set1(Value.createClosure(cTKtoCAMLimage_1460));
        image.set0(Value.createClosure(names_1463));
        return Value.ZERO;
    }

    /**
     * Resolved during class initialisation, before entry reads it; a lookup failure surfaces as
     * the stored LinkageError.
     */
    public static final MethodHandle cTKtoCAMLimage_1460 = cTKtoCAMLimageLinkage();

    /**
     * Value -> Value, the signature looked up for both functions here.
     */
    private static MethodType oneArgumentType() {
        final Class<?>[] ptypes = new Class[]{Value.class};
        return MethodType.methodType(Value.class, ptypes);
    }

    public static final MethodHandle names_1463 = namesLinkage();

    /**
     * Caches the outcome of each lookup, either the handle or its LinkageError, so that a lookup
     * is never retried once stored.
     */
    private static final class Linkage {

        /**
         * Slot 0 belongs to cTKtoCAMLimage and slot 1 to names; null means nothing has been stored
         * yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first outcome stored in a slot survives; racing threads all get that one.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A failed lookup rethrows the same error object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]. Other throwables are wrapped
         * in BootstrapMethodError, while Errors propagate unchanged.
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
         * Requires a bootstrap taking a Lookup first and at least two parameters. Its result must
         * convert to the class in args[2], or a BootstrapMethodError follows.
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
         * If the reflective exception's cause is a LinkageError, that cause is returned. Otherwise
         * the exception type picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by
         * default, IncompatibleClassChangeError, with the underlying cause attached.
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
         * Throws t unchanged whatever its type, since the cast to T is erased.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Looks up cTKtoCAMLimage_1460 once, storing either the handle or the converted failure in
     * slot 0.
     */
    private static MethodHandle cTKtoCAMLimageLinkage() {
        Linkage linkage;
        if (null == (linkage = Linkage.cells.get(0))) {
            try {
                linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(Image.class, "cTKtoCAMLimage_1460", oneArgumentType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(0, null, Linkage.failure(ex));
            } catch (LinkageError le) {
                linkage = Linkage.keep(0, null, le);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same pattern for names_1463 in slot 1.
     */
    private static MethodHandle namesLinkage() {
        Linkage linkage;
        if (null == (linkage = Linkage.cells.get(1))) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Image.class, "names_1463", oneArgumentType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError le) {
                linkage = Linkage.keep(1, null, le);
            }
        }
        return (MethodHandle) linkage.get();
    }

}
