package dalveza.esp.system;

/** The server's configuration lacks a setting or cannot be read. */
public class ConfigException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
