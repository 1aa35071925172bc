package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.db.DatabaseConfiguration;
import dalveza.esp.db.ExternalDatabase;
import dalveza.esp.dto.Attribute;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/** The server's local configuration kept in its preferences: ports, the vault, the database. */
public class SystemConfigurator {

	/** The port of a type, from the preferences (the admin web site's from its jetty.xml). */
	public static int getPort(PortType type) throws AdminException {
		if (type == PortType.esp_admin_web_app_port) {
			return JettyConfigurator.getHttpPort();
		}
		String value = new PreferencesManager().getDefaultPreference(PortType.propertyForValue(type));
		if (value == null) {
			throw new AdminException(AdminException.ERR_NULL_PORT);
		}
		return Integer.parseInt(value.trim());
	}

	public static int getCurrentJnpPort() throws IOException {
		try {
			return getPort(PortType.esp_bootstrap_jnp_port);
		} catch (AdminException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** The vault's directory. */
	public static String getRepositoryLocation() throws AdminException {
		return new PreferencesManager().getDefaultPreference("esp.repository.directory");
	}

	/**
	 * Makes the database a spec names the datastore's database (an external one, or the internal
	 * one for a PostgreSQL spec without a user), once a connection to it works. No option is read yet.
	 */
	public static void configureExternalDb(Attribute[] databaseSpec, Attribute[] options) throws AdminException {
		try {
			DatabaseConfiguration database = DatabaseConfiguration.fromSpec(databaseSpec);
			Connection c = database.connect();
			c.close();
			database.store();
		} catch (SQLException e) {
			throw new AdminException(AdminException.ERR_DB_EXCEPTION + " " + e.getMessage(), e);
		} catch (ConfigException e) {
			throw new AdminException(e.getMessage(), e);
		}
		new PreferencesManager().addDefaultPreference(ExternalDatabase.PREFERENCE, String.valueOf(!DatabaseConfiguration.isInternal(databaseSpec)));
		PersistorFactory.reset();
	}
}
