package ocaml.stdlib;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.kernel.ThreadLocalFactory;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Sys implements OCamlJavaModule {

  public static final ThreadLocal GLOBALS = ThreadLocalFactory.globalStorage("Sys");

  private static final ThreadLocal CONSTANTS = ThreadLocalFactory.constantsStorage(Sys.class);

  /**
   * Field 0 is the version of the OCaml system that these modules follow.
   */
  public static Value createConstants() {
    // The same string is what Camlp4MapGenerator ends up publishing as the version, so the test
    // breaks if the two differ.
    return Value.createBlock(0, Value.createString("4.01.0"));
  }

  public static Value getGlobal() {
    return (Value) GLOBALS.get();
  }

  /**
   * Publishes the global with the version at field 32, where Camlp4MapGenerator reads it; the
   * other fields stay 0.
   */
  public static Value entry() throws Fail$Exception, Fatal$Exception {
    // The constants block is read per thread, so each thread sees the copy built for it.
    Value constants = (Value) CONSTANTS.get();
    // The global has 33 fields, so index 32 is the last one, and it is the only one that is set.
    AbstractNativeRunner.createGlobal("Sys", 33).set(32, constants.get0());
    return Value.ZERO;
  }

}
