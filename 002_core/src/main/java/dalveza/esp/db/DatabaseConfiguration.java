package dalveza.esp.db;

import dalveza.esp.dto.Attribute;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Where the datastore's database is: its driver (esp.database.driver.PostgreSQL, MySQL or
 * SQLServer), host, port, name, user, password and additional settings.
 */
public class DatabaseConfiguration {
	public static final String POSTGRESQL = "esp.database.driver.PostgreSQL";
	public static final String MYSQL = "esp.database.driver.MySQL";
	public static final String SQLSERVER = "esp.database.driver.SQLServer";

	/** The preferences that hold the configuration, in the order of the spec keys below. */
	static final String[] PREFERENCES = { "db.driver.name", "db.host.name", "db.host.port", "db.db.name", "db.user",
			"db.password", "db.additional.settings" };
	/** The keys of a database spec. */
	static final String[] SPEC_KEYS = { "esp.database.driver", "esp.database.hostname", "esp.database.hostport",
			"esp.database.dbname", "esp.database.username", "esp.database.password", "esp.database.addlsettings" };

	private final String[] values;

	private DatabaseConfiguration(String[] values) {
		this.values = values;
	}

	public static DatabaseConfiguration fromPreferences() {
		PreferencesManager preferences = new PreferencesManager();
		String[] values = new String[PREFERENCES.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = preferences.getDefaultPreference(PREFERENCES[i]);
		}
		return new DatabaseConfiguration(values);
	}

	/** A PostgreSQL spec that leaves the user empty names the internal database. */
	public static boolean isInternal(Attribute[] spec) {
		String user = Attribute.find(spec, SPEC_KEYS[4]);
		return POSTGRESQL.equalsIgnoreCase(Attribute.find(spec, SPEC_KEYS[0])) && (user == null || user.length() == 0);
	}

	/**
	 * The configuration a database spec names, the preferences filling what it leaves out; the
	 * internal database's account comes from the server's settings.
	 */
	public static DatabaseConfiguration fromSpec(Attribute[] spec) throws ConfigException {
		DatabaseConfiguration current = fromPreferences();
		String[] values = current.values.clone();
		for (int i = 0; i < values.length; i++) {
			String value = Attribute.find(spec, SPEC_KEYS[i]);
			if (value != null) {
				values[i] = value;
			}
		}
		if (isInternal(spec)) {
			values[4] = EspServerProperties.getInternalDatabaseUser();
			values[5] = EspServerProperties.getInternalDatabasePassword();
		}
		return new DatabaseConfiguration(values);
	}

	/** Makes this the configuration in the preferences. */
	public void store() {
		PreferencesManager preferences = new PreferencesManager();
		for (int i = 0; i < values.length; i++) {
			preferences.addDefaultPreference(PREFERENCES[i], values[i] == null ? "" : values[i]);
		}
	}

	public String getDriverName() {
		return values[0] == null || values[0].length() == 0 ? POSTGRESQL : values[0];
	}

	public String getUrl() {
		String host = values[1], port = values[2], db = values[3], extra = values[6];
		boolean hasExtra = extra != null && extra.length() > 0;
		if (MYSQL.equalsIgnoreCase(getDriverName())) {
			return "jdbc:mariadb://" + host + ":" + port + "/" + db + (hasExtra ? "?" + extra : "");
		} else if (SQLSERVER.equalsIgnoreCase(getDriverName())) {
			return "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + db + (hasExtra ? ";" + extra : "");
		}
		return "jdbc:postgresql://" + host + ":" + port + "/" + db + (hasExtra ? "?" + extra : "");
	}

	public Connection connect() throws SQLException {
		Properties properties = new Properties();
		properties.setProperty("user", values[4] == null ? "" : values[4]);
		properties.setProperty("password", values[5] == null ? "" : values[5]);
		return DriverManager.getConnection(getUrl(), properties);
	}

	public String toString() {
		return getUrl();
	}
}
