/*
 * Implements a JAAS login module that checks a user name and password against a login.txt
 * properties file, then on commit gives the Subject role principals and a user-id public
 * credential. The file lives in a directory that the caller's callback handler supplies. The login
 * context calls initialize first and then login, which reads the file, compares the passwords and
 * saves any roles. Commit then adds the saved roles and the user id to the Subject, while abort
 * and logout take them away again. The succeeded_ and commitSucceeded_ flags carry the outcome
 * from one phase to the next and decide which cleanup abort runs.
 */
package COM.elrolix.example.fmeserver.authentication;

import COM.elrolix.fmeserver.security.FMERolePrincipal;
import COM.elrolix.fmeserver.security.FMEUserIDCredential;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This is a JAAS authentication module which performs the following functions:
 * 
 * <p>
 * 1. JAAS authentication for the Java idiom (using the standard API)<br>
 * 2. Populate the <code>Subject</code> with the user's role information, if
 * any and stored in <code>properties</code><br>
 * 3. Populate the <code>Subject</code> with the user's public credentials. This
 * is really just the user's id (name) but it is in an FME credential
 * 
 * <p>
 * This example implementation uses the file system as the repository for user
 * information. This is for example purposes only.
 * 
 */
public class FMEFileAuthenticationModule implements LoginModule {

	// the subject and login context state
	private Subject subject_;
	private CallbackHandler callbackHandler_;
	private Map sharedState_;

	// configuration options
	private Map options_;

	// debugging flag
	private boolean debug_ = false;

	// authentication status
	private boolean succeeded_ = false;
	/**
	 * Set only at the end of commit, so abort can tell a failed commit from a completed one.
	 */
	private boolean commitSucceeded_ = false;

	// account identifiers
	private String username_;
	/**
	 * Holds the entered password from login until commit, logout, abort or a failed check sets it
	 * to null.
	 */
	private String password_;

	// role groups
	private ArrayList<String> roles_ = new ArrayList<String>();

	// the user id credential added at commit
	private FMEUserIDCredential userIDCredential_;

	// the security home directory
	private String securityHome_;

	/**
	 * Debug output is on only when the "debug" option equals "true", ignoring case; a missing
	 * option gives null, and equalsIgnoreCase returns false for null.
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options) {
		// store parameters
		subject_ = subject;
		callbackHandler_ = callbackHandler;
		sharedState_ = sharedState;
		options_ = options;

		// get debug mode setting
		debug_ = "true".equalsIgnoreCase((String) options.get("debug"));
	}

	public boolean login() throws LoginException {
		// make sure we have a callback to handle
		if (callbackHandler_ == null) {
			throw new LoginException(
					"Error: no CallbackHandler available "
							+ "to garner authentication information from the user");
		}

		// set up the callbacks
		Callback callbacks[] = new Callback[3];
		callbacks[0] = new NameCallback("user name: ");
		callbacks[1] = new PasswordCallback("password: ", false);
		// The handler must also answer this TextInputCallback with the directory that holds
		// login.txt, or the UnsupportedCallbackException below becomes a LoginException.
		callbacks[2] = new TextInputCallback("SECURITY_HOME");

		try {
			// use the user supplied values
			callbackHandler_.handle(callbacks);
			username_ = ((NameCallback) callbacks[0]).getName();
			char[] tmpPassword = ((PasswordCallback) callbacks[1])
					.getPassword();
			// A handler that leaves the password unset gives null here, which becomes an empty
			// password rather than a NullPointerException.
			if (tmpPassword == null) {
				// treat a NULL password as an empty password
				tmpPassword = new char[0];
			}
			// The characters are copied into a String before clearPassword wipes the callback's
			// own array.
			password_ = new String(tmpPassword);
			((PasswordCallback) callbacks[1]).clearPassword();

			// get the security home directory
			securityHome_ = ((TextInputCallback)callbacks[2]).getText();

		} catch (java.io.IOException ioe) {
			throw new LoginException(ioe.toString());
		} catch (UnsupportedCallbackException uce) {
			throw new LoginException("Error: "
					+ uce.getCallback().toString()
					+ " not available to garner authentication information "
					+ "from the user");
		}

		if (debug_) {
			System.out
					.println("\t\t[FMEFileAuthenticationModule] user entered user name: "
							+ username_);
		}

		// check the  credentials
		
		// open the login file
		String loginFilePath = securityHome_ + File.separator + "login.txt";
		BufferedInputStream loginInputStream;
		try {
			// A missing file makes login return false instead of throwing, which JAAS takes to
			// mean this module should be ignored.
			loginInputStream = new BufferedInputStream(new FileInputStream(loginFilePath));
		} catch (FileNotFoundException e) {
			if (debug_) System.err.println("Cannot find config file '" + loginFilePath + "'");
			return false;
		}
		
		// read it in
		Properties loginProperties = new Properties();
		try {
			loginProperties.load(loginInputStream);
		} catch (IOException e) {
			if (debug_) System.err.println("Cannot load login file '" + loginFilePath + "'");
			return false;
		} finally {
			// The stream is closed whether or not load succeeded.
			try {
				loginInputStream.close();
			} catch (IOException e) {
				// a failure to close does not affect the result
			}
		}
		
		// test them
		boolean usernameCorrect = false;
		boolean passwordCorrect = false;
		
		// get the appropriate password for the username
		String password = loginProperties.getProperty(username_);
		
		// check the password
		if (password != null) usernameCorrect = true;
		// The usernameCorrect test runs first, so password is never dereferenced for an unknown
		// user. For example, if "alice" has no entry, getProperty returns null and control goes
		// straight to the failure path. Otherwise the stored and entered passwords are compared as
		// UTF-8 bytes with MessageDigest.isEqual.
		if (usernameCorrect && MessageDigest.isEqual(
				password.getBytes(StandardCharsets.UTF_8),
				password_.getBytes(StandardCharsets.UTF_8))) {
			
			// passed auth so we're good
			passwordCorrect = true;
			
			if(debug_) {
				System.out
				.println("\t\t[FMEFileAuthenticationModule] authentication succeeded");
			}
			succeeded_ = true;
			
			// get role info if any
			String roles = loginProperties.getProperty(username_ + "_roles");
			// Roles come from the key user name plus "_roles". For example, "alice_roles=admin
			// viewer" splits into "admin", "" and "viewer", and the empty entry is skipped.
			if (roles != null) {
				// at least one role specified so split the roles into 
				// their component parts
				String[] parsedRoles = roles.split(" ");
				
				// save the role information
				for (String roleName : parsedRoles) {
					
					// save it, skipping the empty names that repeated spaces leave
					if (!roleName.isEmpty()) roles_.add(roleName);
				}
			}
			
			// all done with this
			return true;
		}
		
		// authentication failed
		if (debug_) {
			System.out
					.println("\t\t[FMEFileLoginModule] authentication failed");
		}
		// A wrong user name or password throws FailedLoginException, unlike a missing or
		// unreadable file, which only returns false.
		succeeded_ = false;
		username_ = null;
		password_ = null;
		throw new FailedLoginException("User Name or Password Incorrect");

	}

	/**
	 * For each saved role name, builds a role principal and removes it from the Subject's
	 * principals if they contain it. It then removes the credential that commit added and resets
	 * all state, so a later commit starts over.
	 */
	public boolean logout() throws LoginException {
		// remove the added Principals
		for (int i=0; i < roles_.size(); i++) {
			// construct the role principal
			String roleName = roles_.get(i);
			FMERolePrincipal rolePrincipal = new FMERolePrincipal(roleName);
			if (subject_.getPrincipals().contains(rolePrincipal)) {
				// remove the principal
				subject_.getPrincipals().remove(rolePrincipal);
			}
		}

		// remove the added user id credential
		if (userIDCredential_ != null) {
			subject_.getPublicCredentials().remove(userIDCredential_);
			userIDCredential_ = null;
		}

		// authentication status
		succeeded_ = false;
		commitSucceeded_ = false;

		// credentials
		username_ = null;
		password_ = null;

		return true;
	}

	/**
	 * Abort has three cases. If login failed, it returns false. If login passed but commit did not
	 * finish, it only clears the saved names. After a completed commit, it runs logout to undo the
	 * Subject changes.
	 */
	public boolean abort() throws LoginException {
		// skip if the login failed
		if (succeeded_ == false) {
			return false;
		} else if (succeeded_ == true && commitSucceeded_ == false) {
			// the commit phase failed; the overall authentication failed
			succeeded_ = false;

			// clear out state
			username_ = null;
			password_ = null;

		} else {
			// call through the logout process to cleanup
			logout();
		}

		return true;
	}

	/**
	 * Runs only after a successful login. It adds each saved role as a principal, skipping any
	 * that the Subject already holds, and adds the user id as a public credential.
	 */
	public boolean commit() throws LoginException {
		// skip the commit phase if we didn't authenticate
		if (succeeded_ == false) {
			return false;
		}

		// add the user roles to their Subject
		for (int i=0; i < roles_.size(); i++) {

			// construct the role principal
			String roleName = roles_.get(i);
			FMERolePrincipal rolePrincipal = new FMERolePrincipal(roleName);

			if (!subject_.getPrincipals().contains(rolePrincipal)) {
				// we need to add the new Principal
				subject_.getPrincipals().add(rolePrincipal);
				if (debug_) {
					System.out
							.println(
									"\t\t[FMEFileAuthenticationModule] added principal: "
											+ rolePrincipal.getName());
				}
			}
		}

		// add the user id as a public credential
		userIDCredential_ = new FMEUserIDCredential(username_);
		// The credential object is kept in a field so logout can remove this exact object later.
		subject_.getPublicCredentials().add(userIDCredential_);
		if (debug_) {
			System.out
					.println(
							"\t\t[FMEFileAuthenticationModule] added public credentials: "
									+ username_);
		}

		// cleanup
		username_ = null;
		password_ = null;
		// The flag is set last, so an abort after this point goes through logout.
		commitSucceeded_ = true;
		return true;
	}
}
