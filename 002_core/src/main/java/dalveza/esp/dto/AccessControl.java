package dalveza.esp.dto;

/**
 * An access control: a stored entity of definition {@value #DEFNAME} whose attributes say who
 * (principal) may do what (permission) to which entity (target).
 */
public class AccessControl extends Entity {
	private static final long serialVersionUID = 1L;

	public static final String DEFNAME = "esp.accesscontrol";
	public static final String TARGET = "esp.accesscontrol.target";
	public static final String PRINCIPAL = "esp.accesscontrol.principal";
	public static final String PERMISSION = "esp.accesscontrol.permission";

	public AccessControl() {
		super(DEFNAME);
	}

	/** The stored access control that an entity holds. */
	public AccessControl(Entity stored) {
		super(DEFNAME, stored);
	}

	public AccessControl(String target, String principal, String permission) {
		this();
		addAttribute(new Attribute(TARGET, target));
		addAttribute(new Attribute(PRINCIPAL, principal));
		addAttribute(new Attribute(PERMISSION, permission));
	}
}
