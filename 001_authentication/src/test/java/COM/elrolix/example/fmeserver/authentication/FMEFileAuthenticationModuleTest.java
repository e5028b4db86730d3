/*
 * Tests a JAAS login module that checks a user name and password against login.txt in a
 * SECURITY_HOME folder. Most tests drive the module through a LoginContext, using an in-memory
 * Configuration and a callback handler that answers the name, password and SECURITY_HOME prompts.
 * One test calls the module's initialize, login, commit and logout methods directly, in that
 * order. The tests check that a login adds role principals and a user-id public credential to the
 * Subject, that logout removes them, and that a refused login leaves the Subject empty.
 */
package COM.elrolix.example.fmeserver.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.elrolix.fmeserver.security.FMERolePrincipal;
import COM.elrolix.fmeserver.security.FMEUserIDCredential;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FMEFileAuthenticationModuleTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Returns the same single entry whatever application name is asked for, so the "test" name used
   * below needs no JAAS config file. REQUIRED makes the whole login fail when this module fails.
   */
  private static final Configuration CONFIG = new Configuration() {
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      return new AppConfigurationEntry[] { new AppConfigurationEntry(
          FMEFileAuthenticationModule.class.getName(), LoginModuleControlFlag.REQUIRED,
          Collections.<String, Object>emptyMap()) };
    }
  };

  private LoginContext context(Subject subject, File securityHome, String user, String password)
      throws LoginException {
    return new LoginContext("test", subject, handler(securityHome, user, password), CONFIG);
  }

  /**
   * Any callback that is neither a NameCallback nor a PasswordCallback is cast to
   * TextInputCallback. Only the SECURITY_HOME prompt gets an answer, which is the path of the
   * folder.
   */
  private CallbackHandler handler(File securityHome, String user, String password) {
    return callbacks -> {
      for (Callback callback : callbacks) {
        if (callback instanceof NameCallback) {
          ((NameCallback) callback).setName(user);
        } else if (callback instanceof PasswordCallback) {
          ((PasswordCallback) callback).setPassword(password.toCharArray());
        } else if (((TextInputCallback) callback).getPrompt().equals("SECURITY_HOME")) {
          ((TextInputCallback) callback).setText(securityHome.getPath());
        }
      }
    };
  }

  private File securityHome() throws Exception {
    // newFolder throws if the folder already exists, so each test builds its security home at most
    // once. The refusal test builds it once and reuses it.
    File home = folder.newFolder("security");
    // alice has two roles, with two spaces between them, and the first test expects exactly
    // {admin, user}, so the blank must not become a role. bob has no _roles line.
    Files.write(new File(home, "login.txt").toPath(),
        "alice=secret\nalice_roles=admin  user\nbob=pw\n".getBytes("UTF-8"));
    return home;
  }

  @Test
  public void loginAddsRolesAndUserIDAndLogoutRemovesRoles() throws Exception {
    Subject subject = new Subject();
    LoginContext context = context(subject, securityHome(), "alice", "secret");
    context.login();

    // Set.of compares the principals by equals, so two principals with the same role name count as
    // the same role.
    assertEquals(Set.of(new FMERolePrincipal("admin"), new FMERolePrincipal("user")),
        subject.getPrincipals(FMERolePrincipal.class));
    Set<FMEUserIDCredential> credentials = subject.getPublicCredentials(FMEUserIDCredential.class);
    assertEquals(1, credentials.size());
    assertEquals("alice", credentials.iterator().next().getUserID());

    context.logout();
    assertTrue(subject.getPrincipals(FMERolePrincipal.class).isEmpty());
    // After logout the test checks every public credential, not only FMEUserIDCredential, so
    // logout must leave none behind.
    assertTrue(subject.getPublicCredentials().isEmpty());
  }

  @Test
  public void logoutClearsTheSuccessFlags() throws Exception {
    Subject subject = new Subject();
    FMEFileAuthenticationModule module = new FMEFileAuthenticationModule();
    module.initialize(subject, handler(securityHome(), "alice", "secret"),
        Collections.emptyMap(), Collections.emptyMap());
    module.login();
    module.commit();
    module.logout();
    // A commit after logout must return false, which shows that logout cleared the flags that
    // login and commit set.
    assertFalse(module.commit());
    assertTrue(subject.getPrincipals().isEmpty());
  }

  @Test
  public void userWithoutRolesGetsOnlyTheCredential() throws Exception {
    Subject subject = new Subject();
    // bob has no roles line, so he gets no principals but still gets one user-id credential.
    context(subject, securityHome(), "bob", "pw").login();
    assertTrue(subject.getPrincipals().isEmpty());
    assertEquals(1, subject.getPublicCredentials(FMEUserIDCredential.class).size());
  }

  @Test
  public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
    File home = securityHome();
    // The first case is a known user with a wrong password; the second is an unknown user who
    // gives alice's password. Both must throw FailedLoginException and leave the Subject with no
    // principals or credentials.
    for (String[] login : new String[][] { { "alice", "wrong" }, { "carol", "secret" } }) {
      Subject subject = new Subject();
      try {
        context(subject, home, login[0], login[1]).login();
        fail("login of " + login[0] + " passed");
      } catch (FailedLoginException expected) {
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPublicCredentials().isEmpty());
      }
    }
  }

  @Test(expected = LoginException.class)
  public void missingLoginFileFailsTheLogin() throws Exception {
    // The "empty" folder has no login.txt, and any LoginException subclass passes the test.
    context(new Subject(), folder.newFolder("empty"), "alice", "secret").login();
  }
}
