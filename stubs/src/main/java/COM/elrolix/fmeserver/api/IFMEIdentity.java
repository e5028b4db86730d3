// Stand-in for the host server's API interface of the same name; the server's API jar can't be had.
package COM.elrolix.fmeserver.api;

/** The identity of the user making a request. */
public interface IFMEIdentity {

  String getID();

  boolean getIsAuthenticated();

  String[] getRoles();
}
