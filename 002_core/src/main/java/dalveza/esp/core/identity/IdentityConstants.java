package dalveza.esp.core.identity;

/** The attributes that mark a user imported from a directory service. */
public class IdentityConstants {
	public static final String USER_FROMLDAP_ATTR_DEF = "esp.user.fromldap";
	public static final String USER_USESSSO_ATTR_DEF = "esp.user.usessso";
	public static final String USER_IDENTSVCUUID_ATTR_DEF = "esp.user.identityservice.uuid";
	public static final String USER_LDAPSOURCEDN_ATTR_DEF = "esp.user.ldap.sourcedn";
	public static final String USER_SSOPRINCIPAL_ATTR_DEF = "esp.user.sso.principal";
}
