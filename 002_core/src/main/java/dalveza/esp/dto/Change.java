package dalveza.esp.dto;

/**
 * A committed write of an entity, stored as an entity of definition {@value #DEFNAME}: which
 * entity, of which definition, what was done (add, update, delete) and when (milliseconds).
 */
public class Change extends Entity {
	private static final long serialVersionUID = 1L;

	public static final String DEFNAME = "esp.change";
	public static final String ENTITY_GUID = "esp.change.entity.guid";
	public static final String ENTITY_DEFNAME = "esp.change.entity.defname";
	public static final String TYPE = "esp.change.type";
	public static final String TIME = "esp.change.time";

	public static final String ADD = "add";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";

	public Change(String entityGuid, String entityDefname, String type, long time) {
		super(DEFNAME);
		addAttribute(new Attribute(ENTITY_GUID, entityGuid));
		addAttribute(new Attribute(ENTITY_DEFNAME, entityDefname));
		addAttribute(new Attribute(TYPE, type));
		addAttribute(new Attribute(TIME, Long.toString(time)));
	}

	/** The stored change that an entity holds. */
	public Change(Entity stored) {
		super(DEFNAME, stored);
	}

	public String getEntityGuid() {
		return getAttributeValueString(ENTITY_GUID);
	}

	public String getEntityDefname() {
		return getAttributeValueString(ENTITY_DEFNAME);
	}

	public String getType() {
		return getAttributeValueString(TYPE);
	}

	public long getTime() {
		return Long.parseLong(getAttributeValueString(TIME));
	}
}
