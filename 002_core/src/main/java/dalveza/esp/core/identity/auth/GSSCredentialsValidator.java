package dalveza.esp.core.identity.auth;

import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;

/** Signs a directory user in with a Kerberos (GSS-API) token. */
public class GSSCredentialsValidator {

	public static boolean hasGSSAPIContext(Credentials creds) {
		return creds.hasValueForKey("credentials.esp.gssapi-context");
	}

	public void establishContextAndVerifyUser(Credentials creds, Entity user) throws InvalidCredentialsException {
		throw new UnsupportedOperationException();
	}
}
