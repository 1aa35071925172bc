package dalveza.esp.core.identity.auth;

import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;

import javax.naming.NamingException;

/** Signs a directory user in by binding to the directory with the user's DN and password. */
public class LDAPBindCredentialsValidator {
	public static final String DIRECTORY_PASSWORD = "credentials.esp.directory-password";

	private IdentityServiceConnection connection;

	public static boolean hasLdapBindCredential(Credentials creds) {
		return creds.hasValueForKey(DIRECTORY_PASSWORD);
	}

	public void setConnection(IdentityServiceConnection connection) {
		this.connection = connection;
	}

	/** Refuses unless the directory accepts the user's source DN with the directory password. */
	public void validateLdapBind(Credentials creds, Entity user) throws InvalidCredentialsException {
		String dn = user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
		String password = creds.getValueForKey(DIRECTORY_PASSWORD);
		// An empty password would be an anonymous bind, which proves nothing.
		if (dn == null || password == null || password.length() == 0) {
			throw new InvalidCredentialsException("No directory DN or password.");
		}
		try {
			connection.bind(dn, password).close();
		} catch (NamingException e) {
			throw new InvalidCredentialsException("The directory refused " + dn + ": " + e.getMessage());
		}
	}
}
