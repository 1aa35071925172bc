package dalveza.esp.core.identity;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;

/**
 * Which directory users of a service become users of which workgroup, stored as an entity of
 * definition {@value #DEFNAME}: the service's guid, an LDAP filter, the workgroup's name, and the
 * directory attributes that hold a user's short name, long name and Kerberos principal.
 */
public class IdentityMapping extends Entity {
	private static final long serialVersionUID = 1L;

	public static final String DEFNAME = "esp.identitymapping";
	public static final String SERVICE = "esp.identitymapping.service";
	public static final String FILTER = "esp.identitymapping.filter";
	public static final String WORKGROUP = "esp.identitymapping.workgroup";
	public static final String SHORTNAME_ATTRIBUTE = "esp.identitymapping.attribute.shortname";
	public static final String LONGNAME_ATTRIBUTE = "esp.identitymapping.attribute.longname";
	public static final String PRINCIPAL_ATTRIBUTE = "esp.identitymapping.attribute.principal";

	public IdentityMapping() {
		super(DEFNAME);
	}

	public IdentityMapping(String serviceUuid, String filter, String workgroup) {
		this();
		addAttribute(new Attribute(SERVICE, serviceUuid));
		addAttribute(new Attribute(FILTER, filter));
		addAttribute(new Attribute(WORKGROUP, workgroup));
	}

	/** The stored mapping that an entity holds. */
	public IdentityMapping(Entity stored) {
		super(DEFNAME, stored);
	}

	private String get(String name, String otherwise) {
		String value = getAttributeValueString(name);
		return value == null ? otherwise : value;
	}

	public String getServiceUuid() {
		return getAttributeValueString(SERVICE);
	}

	public String getFilter() {
		return get(FILTER, "(objectClass=*)");
	}

	public String getWorkgroup() {
		return getAttributeValueString(WORKGROUP);
	}

	public String getShortNameAttribute() {
		return get(SHORTNAME_ATTRIBUTE, "uid");
	}

	public String getLongNameAttribute() {
		return get(LONGNAME_ATTRIBUTE, "cn");
	}

	public String getPrincipalAttribute() {
		return get(PRINCIPAL_ATTRIBUTE, "krbPrincipalName");
	}
}
