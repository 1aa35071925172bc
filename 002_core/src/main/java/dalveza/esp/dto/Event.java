package dalveza.esp.dto;

/**
 * Something a client reports (a font activated, a user logged on...), stored as an entity of
 * definition {@value #DEFNAME}: its type, its time (milliseconds) and the user it concerns.
 */
public class Event extends Entity {
	private static final long serialVersionUID = 1L;

	public static final String DEFNAME = "esp.event";
	public static final String TYPE = "esp.event.type";
	public static final String TIME = "esp.event.time";
	public static final String USER = "esp.event.user";

	public Event() {
		super(DEFNAME);
	}

	public Event(String type, long time, String user) {
		this();
		setType(type);
		setTime(time);
		setUser(user);
	}

	/** The stored event that an entity holds. */
	public Event(Entity stored) {
		super(DEFNAME, stored);
	}

	public String getType() {
		return getAttributeValueString(TYPE);
	}

	public void setType(String type) {
		setAttribute(TYPE, type);
	}

	public long getTime() {
		return Long.parseLong(getAttributeValueString(TIME));
	}

	public void setTime(long time) {
		setAttribute(TIME, Long.toString(time));
	}

	public String getUser() {
		return getAttributeValueString(USER);
	}

	public void setUser(String user) {
		setAttribute(USER, user);
	}
}
