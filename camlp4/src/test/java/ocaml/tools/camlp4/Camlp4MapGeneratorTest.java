/*
 * Checks that Camlp4MapGenerator's field 0 pairs its own name with the version that Sys.entry
 * publishes, so Sys must be initialised first.
 */
package ocaml.tools.camlp4;

import static org.junit.Assert.assertEquals;

import ocaml.stdlib.Sys;

import org.junit.Test;
import org.ocamljava.runtime.values.Value;

public class Camlp4MapGeneratorTest {

  @Test
  public void entryPublishesTheNameAndTheSysVersion() throws Exception {
    Sys.entry();
    Camlp4MapGenerator.entry();
    Value pair = Camlp4MapGenerator.getGlobal().get0();
    assertEquals("Camlp4MapGenerator", pair.get0().asString());
    assertEquals("4.01.0", pair.get1().asString());
  }
}
