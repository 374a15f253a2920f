import ocaml.stdlib.Sys;
import ocaml.tools.camlp4.Camlp4MapGenerator;

import org.ocamljava.runtime.values.Value;

/**
 * Initialises the modules by calling each entry() in dependency order, as a linked program does,
 * then runs each job and prints what it gives.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Sys.entry();
    Camlp4MapGenerator.entry();

    Value pair = Camlp4MapGenerator.getGlobal().get0();
    System.out.println("Camlp4MapGenerator: (" + pair.get0().asString() + ", " + pair.get1().asString() + ")");
  }
}
