// Stand-in for the host server's API class of the same name; the server's API jar can't be had.
package COM.elrolix.fmeserver.security;

/** Thrown by an authorization module that cannot answer. */
public class FMEServerAuthorizationException extends Exception {
}
