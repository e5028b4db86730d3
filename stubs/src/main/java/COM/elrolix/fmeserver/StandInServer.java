// Stand-in for the host server, which can't be had: it does the host's part for one request
// and no more. It logs a user in through the JAAS authentication module, asks the authorization
// module, loaded by class name as the server loads a plug-in, and logs the user out.
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.security.FMERolePrincipal;
import COM.elrolix.fmeserver.security.FMEUserIDCredential;
import COM.elrolix.fmeserver.security.IFMEAuthorizationModule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class StandInServer {

  static final String LOGIN_ENTRY = "FMEFileAuthentication";
  static final String AUTHORIZATION_MODULE =
      "COM.elrolix.example.fmeserver.authorization.FMEFileAuthorizationModule";

  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      System.err.println("usage: StandInServer SECURITY_HOME user password"
          + " resourceName,value,... actionName,value,...");
      System.exit(2);
    }
    String securityHome = args[0];

    // 1. log the user in; the callback handler hands SECURITY_HOME to the module
    Subject subject = new Subject();
    LoginContext context = new LoginContext(LOGIN_ENTRY, subject, callbacks -> {
      for (Callback callback : callbacks) {
        if (callback instanceof NameCallback) {
          ((NameCallback) callback).setName(args[1]);
        } else if (callback instanceof PasswordCallback) {
          ((PasswordCallback) callback).setPassword(args[2].toCharArray());
        } else if (callback instanceof TextInputCallback
            && "SECURITY_HOME".equals(((TextInputCallback) callback).getPrompt())) {
          ((TextInputCallback) callback).setText(securityHome);
        } else {
          throw new UnsupportedCallbackException(callback);
        }
      }
    });
    try {
      context.login();
    } catch (LoginException e) {
      System.out.println("login refused: " + e.getMessage());
      System.exit(1);
    }

    // 2. what the module put into the Subject
    String userID = subject.getPublicCredentials(FMEUserIDCredential.class).iterator().next()
        .getUserID();
    String[] roles = roleNames(subject);
    System.out.println("user: " + userID);
    System.out.println("roles: " + String.join(" ", roles));

    // 3. ask the authorization plug-in
    IFMEIdentity identity = new IFMEIdentity() {
      public String getID() {
        return userID;
      }

      public boolean getIsAuthenticated() {
        return true;
      }

      public String[] getRoles() {
        return roles;
      }
    };
    IFMEAuthorizationModule module = (IFMEAuthorizationModule) Class
        .forName(AUTHORIZATION_MODULE).getDeclaredConstructor().newInstance();
    module.init(Map.of("SECURITY_HOME", securityHome));
    boolean permitted = module.isPermitted(identity, pairs(args[3]), pairs(args[4]));
    System.out.println("authorization module: " + module.getID());
    System.out.println("permitted: " + permitted);

    // 4. log out
    context.logout();
    System.out.println("roles after logout: " + String.join(" ", roleNames(subject)));
  }

  private static String[] roleNames(Subject subject) {
    return subject.getPrincipals(FMERolePrincipal.class).stream()
        .map(FMERolePrincipal::getName).sorted().toArray(String[]::new);
  }

  private static List<String> pairs(String argument) {
    return Arrays.asList(argument.split(","));
  }
}
