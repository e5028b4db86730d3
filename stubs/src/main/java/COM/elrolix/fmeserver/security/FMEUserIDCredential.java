// Stand-in for the host server's API class of the same name; the server's API jar can't be had.
package COM.elrolix.fmeserver.security;

/** The authenticated user's id, kept as a public credential of the Subject. */
public class FMEUserIDCredential {

  private final String userID_;

  public FMEUserIDCredential(String userID) {
    userID_ = userID;
  }

  public String getUserID() {
    return userID_;
  }
}
