// Stand-in for the host server's API interface of the same name; the server's API jar can't be had.
package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.IFMEIdentity;

import java.util.List;
import java.util.Map;

/** An authorization plug-in that the server loads by class name. */
public interface IFMEAuthorizationModule {

  String getID();

  void init(Map<String, String> directives) throws FMEServerAuthorizationException;

  /** resource and action hold name/value pairs: name, value, name, value, ... */
  boolean isPermitted(IFMEIdentity identity, List<String> resource, List<String> action)
      throws FMEServerAuthorizationException;
}
