package dalveza.esp.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a caller proves itself with: values under the credentials.esp.* keys (user name, password
 * hash, login ID, machine ID, GSS-API context, directory password).
 */
public class Credentials implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, String> values = new HashMap<String, String>();
	private boolean verified;

	public Credentials() {
	}

	public Credentials(Credentials other) {
		values.putAll(other.values);
		verified = other.verified;
	}

	public String getValueForKey(String key) {
		return values.get(key);
	}

	public boolean hasValueForKey(String key) {
		return values.get(key) != null;
	}

	public void setValueForKey(String key, String value) {
		values.put(key, value);
	}

	public void wasVerified(boolean verified) {
		this.verified = verified;
	}
}
