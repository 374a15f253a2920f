/*
 * Sets up this module's per-thread globals: on entry it stores, as the module's global, a tag-0
 * block pairing field 0 of the per-thread constants with field 32 of the Sys module's global
 * block.
 */
package ocaml.tools.camlp4;

import ocaml.stdlib.Sys;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

@CompiledModule
@SuppressWarnings("all")
public final class Camlp4MapGenerator implements OCamlJavaModule {

  public final static ThreadLocal GLOBALS;

  private final static ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Camlp4MapGenerator.class);

  static {
    GLOBALS = ThreadLocalFactory.globalStorage("Camlp4MapGenerator");
  }

  public static Value createConstants() {
    // Builds a tag-0 block whose only field is the module-name string.
    return Value.createBlock(0, Value.createString("Camlp4MapGenerator"));
  }

  public static Value getGlobal() {
    return (Value) GLOBALS.get();
  }

  public static Value entry() throws Fail$Exception, Fatal$Exception {
    Value constants = (Value) CONSTANTS.get();
    // Sys's global must already be set for this thread, because field 32 of it is read here.
    AbstractNativeRunner.createGlobal("Camlp4MapGenerator", 1L)
        .set0(Value.createBlock(0, constants.get0(), ((Value) Sys.GLOBALS.get()).get(32)));
    // The result is zero, and the useful effect is the global set above.
    return Value.ZERO;
  }

}
