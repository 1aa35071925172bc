package dalveza.esp.system;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where the server's parts are installed, from {@value #FILE} in the server home: the JBoss and
 * Jetty homes, the scripts that start and stop the server, and those of the admin web site; the
 * internal database's account.
 */
public class EspServerProperties {
	public static final String FILE = "resources/esp-server.properties";

	static String get(String key) throws ConfigException {
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream(FILE);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ConfigException("Cannot read " + FILE + ": " + e.getMessage(), e);
		}
		String value = properties.getProperty(key);
		if (value == null) {
			throw new ConfigException("The setting " + key + " is missing from " + FILE + ".");
		}
		return value;
	}

	public static String getJbossHome() throws ConfigException {
		return get("jboss.home");
	}

	public static String getJettyHome() throws ConfigException {
		return get("jetty.home");
	}

	public static String getStartScript() throws ConfigException {
		return get("start.script");
	}

	public static String getStopScript() throws ConfigException {
		return get("stop.script");
	}

	public static String getAdminStopScriptForMac() throws ConfigException {
		return get("admin.stop.script.mac");
	}

	/** The account of the internal database. */
	public static String getInternalDatabaseUser() throws ConfigException {
		return get("internal.db.user");
	}

	public static String getInternalDatabasePassword() throws ConfigException {
		return get("internal.db.password");
	}

	/** The Windows service program (espsvc) that starts and stops the server. */
	public static String getWindowsServiceBinary() throws ConfigException {
		return get("windows.service.binary");
	}

	/** The Windows service program that starts and stops the admin web site. */
	public static String getWindowsAdminServiceBinary() throws ConfigException {
		return get("windows.admin.service.binary");
	}
}
