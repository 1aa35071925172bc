package dalveza.esp.core.identity;

import dalveza.esp.dto.Entity;

/**
 * A directory service the server signs users in with and imports users from, stored as an entity
 * of definition {@value #DEFNAME}: its LDAP URL and base DN, the DN and password the server binds
 * with, the sign-in rules, and the Kerberos service principal and keytab of GSS-API sign-in.
 */
public class IdentityServiceDescription extends Entity {
	private static final long serialVersionUID = 1L;

	public static final String DEFNAME = "esp.identityservice";
	public static final String URL = "esp.identityservice.url";
	public static final String BASE_DN = "esp.identityservice.basedn";
	public static final String BIND_DN = "esp.identityservice.binddn";
	public static final String BIND_PASSWORD = "esp.identityservice.bindpassword";
	public static final String KERBEROS_PRINCIPAL = "esp.identityservice.kerberos.principal";
	public static final String KERBEROS_KEYTAB = "esp.identityservice.kerberos.keytab";
	public static final String LDAP_BIND_REQUIRED = "esp.identityservice.ldapbind.required";
	public static final String KERBEROS_ENABLED = "esp.identityservice.kerberos.enabled";
	public static final String KERBEROS_REQUIRED = "esp.identityservice.kerberos.required";

	public IdentityServiceDescription() {
		super(DEFNAME);
	}

	/** The stored service that an entity holds. */
	public IdentityServiceDescription(Entity stored) {
		super(DEFNAME, stored);
	}

	public String getUrl() {
		return getAttributeValueString(URL);
	}

	public String getBaseDN() {
		return getAttributeValueString(BASE_DN);
	}

	public boolean isLDAPBindRequired() {
		return "true".equals(getAttributeValueString(LDAP_BIND_REQUIRED));
	}

	public boolean isKerberosEnabled() {
		return "true".equals(getAttributeValueString(KERBEROS_ENABLED));
	}

	public boolean isKerberosRequired() {
		return "true".equals(getAttributeValueString(KERBEROS_REQUIRED));
	}
}
