/*
 * Implements the authorization module interface by recording each request. init reads the
 * SECURITY_HOME directive into a field, and isPermitted formats the caller's identity, its roles,
 * and the resource and action name/value pairs into one line. Both methods echo their line to
 * standard error and pass it to writeLineToFile, which appends it to a log file in that directory.
 * Until init sets the directory, lines go only to standard error.
 */
package COM.elrolix.example.fmeserver.authorization;

import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class FMEFileAuthorizationModule implements IFMEAuthorizationModule {

  
  ////////////////////////////////////////////////////////
  // members 
  ////////////////////////////////////////////////////////
  
  private static String kAuthorizationLogFile = "authorizationModule.log";
  /**
   * Written after each log line, so the file uses the platform's line ending.
   */
  private static String newline_ =  System.getProperty("line.separator");

  /**
   * Directory holding the log file. It stays null before init, or when the directive is absent,
   * and null turns file logging off.
   */
  private String         securityHome_ = null;


  ////////////////////////////////////////////////////////
  // public methods 
  ////////////////////////////////////////////////////////

  public FMEFileAuthorizationModule() {
    // do nothing
  }

  public String getID() {
    // The fully qualified class name serves as the module's identifier.
    return FMEFileAuthorizationModule.class.getName();
  }

  public void init(Map<String, String> directives) throws FMEServerAuthorizationException {
    securityHome_ = directives.get("SECURITY_HOME");
    String lineType = "FMEFileAuthorizationModule.init";
    String line = "SECURITY_HOME=" + securityHome_;
    System.err.println(lineType + ": " + line);
    writeLineToFile(lineType, line);
  }

  public boolean isPermitted(IFMEIdentity identity, List<String> resource, List<String> action) throws FMEServerAuthorizationException {
    // Nothing below changes this flag, so the call returns it as set here, after logging.
    boolean isPermitted = true;
    String lineType = "FMEFileAuthorizationModule.isPermitted";

    StringBuilder sbIdentity = new StringBuilder();
    if (identity != null) {
      sbIdentity.append("ID=");
      sbIdentity.append(identity.getID());
      sbIdentity.append(" isAuthenticated=");
      sbIdentity.append(identity.getIsAuthenticated());
      StringBuilder sbRoles = new StringBuilder();
      String [] roles = identity.getRoles();
      // Each role is followed by a space, so roles A and B give "A B " and no roles give an empty
      // string. getRoles must not return null.
      for (int i=0; i < roles.length; i++) {
        sbRoles.append(roles[i]);
        sbRoles.append(" ");
      }
      sbIdentity.append(" roles=");
      sbIdentity.append(sbRoles.toString());
      sbIdentity.append(" ");
    }
    else {
      sbIdentity.append("null");
      sbIdentity.append(" ");
    }

    // resource and action lists hold name/value pairs
    StringBuilder sbResource = new StringBuilder();
    // Pairs are read two at a time. For [repository, Hello, x] the test i+1 < 3 stops after the
    // first pair, so the trailing name is dropped, and an empty list adds nothing.
    for (int i=0; (i+1 < resource.size()); i+=2) {
      String resourceName = resource.get(i);
      String resourceValue = resource.get(i+1);
      sbResource.append(resourceName);
      sbResource.append("=");
      sbResource.append(resourceValue);
      sbResource.append(" ");

      if (resourceName.equals("repository") && resourceValue.equals("Hello") ) {
      }
    }

    StringBuilder sbAction = new StringBuilder();
    for (int i=0; (i+1 < action.size()); i+=2) {
      sbAction.append(action.get(i));
      sbAction.append("=");
      sbAction.append(action.get(i+1));
      sbAction.append(" ");
    }

    // With a null identity, resource [repository, Hello] and no actions, this gives "IDENTITY{
    // null } RESOURCE{ repository=Hello } ACTION{ }".
    String line = "IDENTITY{ " + sbIdentity.toString() + "} RESOURCE{ " + sbResource.toString() + "} ACTION{ " + sbAction.toString() + "}";
    System.err.println(lineType + ": " + line);
    writeLineToFile(lineType, line);

    return isPermitted;
  }

  ////////////////////////////////////////////////////////
  // private methods 
  ////////////////////////////////////////////////////////

  private void writeLineToFile(String lineType, String line) {
    if (securityHome_ != null) {
      FileWriter fw = null;
      try {
        // Opening with true appends, so lines from every call build up in one file, which is
        // opened and closed once per line.
        fw = new FileWriter(new File(securityHome_, kAuthorizationLogFile), true);
        fw.write(lineType + ": ");
        fw.write(line);
        fw.write(newline_);
        fw.flush();
      }
      catch (IOException e) {
        // Write failures are printed rather than thrown, so logging never makes init or
        // isPermitted fail.
        e.printStackTrace();
      }
      finally {
        if (fw != null) {
          try {
            fw.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
          fw = null;
        }
      }
    }  
  }
}
