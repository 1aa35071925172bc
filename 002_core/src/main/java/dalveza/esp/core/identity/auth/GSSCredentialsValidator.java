/*
 * Checks a Kerberos sign-in for a stored user. establishContextAndVerifyUser looks up the user's
 * identity service, decodes the base64 token from the credentials and hands both to
 * acceptedPrincipal. That method logs in as the service's principal from its keytab through a JAAS
 * configuration built in code. Then, as that subject, it accepts the token in a single GSS-API
 * pass and returns the client's name. The caller refuses unless that name equals the user's SSO
 * principal, and every failure along the way becomes InvalidCredentialsException.
 */
package dalveza.esp.core.identity.auth;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Signs a directory user in with a Kerberos token (GSS-API, base64 in the credentials): the server
 * accepts it as the service principal of the user's directory service, with that service's keytab,
 * and the token's principal must be the user's SSO principal.
 */
public class GSSCredentialsValidator {
	/**
	 * Credentials key of the base64 token; hasGSSAPIContext only checks that the key is present,
	 * not that its value decodes.
	 */
	public static final String GSSAPI_CONTEXT = "credentials.esp.gssapi-context";
	private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

	public static boolean hasGSSAPIContext(Credentials creds) {
		return creds.hasValueForKey(GSSAPI_CONTEXT);
	}

	public void establishContextAndVerifyUser(Credentials creds, Entity user) throws InvalidCredentialsException {
		String principal;
		try {
			// The service is read by the user's identity service uuid attribute; a missing
			// service, bad base64 or a failed keytab login all land in the catch below as a
			// refusal.
			IdentityServiceDescription service = new IdentityServiceDescription(PersistorFactory.getPersistor().getCrudIF()
					.readEntity(user.getAttributeValueString(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF), null, null));
			principal = acceptedPrincipal(service, Base64.getDecoder().decode(creds.getValueForKey(GSSAPI_CONTEXT)));
		} catch (Exception e) {
			throw new InvalidCredentialsException("The Kerberos token was refused: " + e, e);
		}
		// A user without an SSO principal gives null here, so equals is false and the token is
		// refused.
		if (!principal.equals(user.getAttributeValueString(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF))) {
			throw new InvalidCredentialsException("The Kerberos token is " + principal + "'s.");
		}
	}

	/** The principal of the client whose token the service accepts. */
	private static String acceptedPrincipal(IdentityServiceDescription service, final byte[] token) throws Exception {
		final Map<String, String> options = new HashMap<String, String>();
		options.put("useKeyTab", "true");
		options.put("keyTab", service.getAttributeValueString(IdentityServiceDescription.KERBEROS_KEYTAB));
		options.put("principal", service.getAttributeValueString(IdentityServiceDescription.KERBEROS_PRINCIPAL));
		options.put("storeKey", "true");
		options.put("isInitiator", "false");
		options.put("doNotPrompt", "true");
		// The configuration returns the same Krb5LoginModule entry whatever name is asked for, so
		// the name given here needs no JAAS file entry. storeKey keeps the service key in the
		// subject, and isInitiator false skips fetching a ticket the acceptor does not need.
		LoginContext login = new LoginContext("esp-gss-acceptor", new Subject(), null, new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		login.login();
		try {
			return Subject.doAs(login.getSubject(), new PrivilegedExceptionAction<String>() {
				public String run() throws Exception {
					GSSManager manager = GSSManager.getInstance();
					// A null name takes the acceptor credential from the subject that doAs runs
					// with, that is, the key the login stored.
					GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, new Oid(KERBEROS_V5),
							GSSCredential.ACCEPT_ONLY);
					GSSContext context = manager.createContext(credential);
					try {
						// Only one token is accepted; a mechanism that wants another round leaves
						// the context unestablished, and the sign-in is refused.
						context.acceptSecContext(token, 0, token.length);
						if (!context.isEstablished()) {
							throw new EspException("The Kerberos token does not establish a context.");
						}
						return context.getSrcName().toString();
					} finally {
						context.dispose();
					}
				}
			});
		} finally {
			// Logout runs even when acceptance throws, so the logged-in subject's credentials are
			// not kept past this call.
			login.logout();
		}
	}
}
