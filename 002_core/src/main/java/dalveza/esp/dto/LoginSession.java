package dalveza.esp.dto;

/**
 * A user's login on the server, stored as an entity of definition {@value #DEFNAME}; its guid is
 * the login ID the client then presents.
 */
public class LoginSession extends Entity {
	private static final long serialVersionUID = 1L;

	public static final String DEFNAME = "esp.loginsession";
	public static final String USER_SHORT_NAME = "esp.loginsession.user.shortname";
	public static final String USER_LONG_NAME = "esp.loginsession.user.longname";
	public static final String MACHINE_UUID = "esp.loginsession.machine.uuid";
	public static final String MACHINE_IP = "esp.loginsession.machine.ip";
	public static final String CLIENT_TYPE = "esp.loginsession.client.type";
	public static final String LOGIN_TIME = "esp.loginsession.login.time";
	public static final String REUSED = "esp.loginsession.reused";

	public LoginSession() {
		super(DEFNAME);
	}

	/** The stored session that an entity holds. */
	public LoginSession(Entity stored) {
		super(DEFNAME, stored);
	}

	public String getSessionUUID() {
		return getGuid();
	}

	public String getUserShortName() {
		return getAttributeValueString(USER_SHORT_NAME);
	}

	public void setUserShortName(String name) {
		setAttribute(USER_SHORT_NAME, name);
	}

	public String getUserLongName() {
		return getAttributeValueString(USER_LONG_NAME);
	}

	public void setUserLongName(String name) {
		setAttribute(USER_LONG_NAME, name);
	}

	public String getMachineUUID() {
		return getAttributeValueString(MACHINE_UUID);
	}

	public void setMachineUUID(String uuid) {
		setAttribute(MACHINE_UUID, uuid);
	}

	public String getMachineIP() {
		return getAttributeValueString(MACHINE_IP);
	}

	public void setMachineIP(String ip) {
		setAttribute(MACHINE_IP, ip);
	}

	public String getClientType() {
		return getAttributeValueString(CLIENT_TYPE);
	}

	public void setClientType(String clientType) {
		setAttribute(CLIENT_TYPE, clientType);
	}

	/** yyyy-MM-dd HH:mm:ss, so that times sort as text. */
	public String getLoginTime() {
		return getAttributeValueString(LOGIN_TIME);
	}

	public void setLoginTime(String time) {
		setAttribute(LOGIN_TIME, time);
	}

	/** True when the client reuses an authentication identity it already holds a seat for. */
	public boolean isReused() {
		return "true".equals(getAttributeValueString(REUSED));
	}

	public void setReused(boolean reused) {
		setAttribute(REUSED, Boolean.toString(reused));
	}
}
