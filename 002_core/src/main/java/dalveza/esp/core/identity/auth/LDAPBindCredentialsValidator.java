package dalveza.esp.core.identity.auth;

import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;

/** Signs a directory user in by binding to the directory with the user's DN and password. */
public class LDAPBindCredentialsValidator {
	private IdentityServiceConnection connection;

	public static boolean hasLdapBindCredential(Credentials creds) {
		return creds.hasValueForKey("credentials.esp.directory-password");
	}

	public void setConnection(IdentityServiceConnection connection) {
		this.connection = connection;
	}

	public void validateLdapBind(Credentials creds, Entity user) throws InvalidCredentialsException {
		throw new UnsupportedOperationException();
	}
}
