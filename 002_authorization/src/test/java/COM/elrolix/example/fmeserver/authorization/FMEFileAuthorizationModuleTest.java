/*
 * Tests an authorization plug-in that answers init and isPermitted calls and writes one line per
 * call both to authorizationModule.log in SECURITY_HOME and to standard error. Both requests are
 * permitted, including one with a null identity and an empty action list. The test checks the
 * exact text of each line.
 */
package COM.elrolix.example.fmeserver.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.security.IFMEAuthorizationModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FMEFileAuthorizationModuleTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void requestsAreAnsweredAndRecordedInTheLogAndOnStandardError() throws Exception {
    // The temp folder's root is SECURITY_HOME, so the module writes its log file directly into it.
    File home = folder.getRoot();
    IFMEIdentity alice = new IFMEIdentity() {
      public String getID() { return "alice"; }
      public boolean getIsAuthenticated() { return true; }
      public String[] getRoles() { return new String[] { "admin", "user" }; }
    };
    // Both lists hold name/value pairs, so they appear in the log as repository=Hello and
    // access=run.
    List<String> resource = List.of("repository", "Hello");
    List<String> action = List.of("access", "run");

    PrintStream stderr = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard error is redirected before the module is created and restored in finally. This way
    // a failed assertion still restores it for later tests. Autoflush keeps the captured text
    // complete.
    System.setErr(new PrintStream(printed, true));
    IFMEAuthorizationModule module = new FMEFileAuthorizationModule();
    try {
      module.init(Map.of("SECURITY_HOME", home.getPath()));
      assertTrue(module.isPermitted(alice, resource, action));
      // A null identity is logged as IDENTITY{ null }, and an empty action list as ACTION{ }.
      assertTrue(module.isPermitted(null, resource, List.of()));
    } finally {
      System.setErr(stderr);
    }

    // Each role is followed by one space, so "admin user" is logged as "admin user " and then "
    // }", which gives two spaces before the brace.
    List<String> expected = List.of(
        "FMEFileAuthorizationModule.init: SECURITY_HOME=" + home.getPath(),
        "FMEFileAuthorizationModule.isPermitted: IDENTITY{ ID=alice isAuthenticated=true"
            + " roles=admin user  } RESOURCE{ repository=Hello } ACTION{ access=run }",
        "FMEFileAuthorizationModule.isPermitted: IDENTITY{ null } RESOURCE{ repository=Hello }"
            + " ACTION{ }");
    assertEquals(expected, Files.readAllLines(new File(home, "authorizationModule.log").toPath()));
    // Splitting the captured text on the platform line separator requires the module to end each
    // line printed to standard error with that separator, and to print the lines in the same order
    // as in the log file.
    assertEquals(expected, List.of(printed.toString().split(System.lineSeparator())));
  }
}
