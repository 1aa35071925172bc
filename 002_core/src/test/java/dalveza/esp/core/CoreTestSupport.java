package dalveza.esp.core;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.SchemaContents;
import dalveza.esp.dto.Credentials;
import dalveza.esp.preferences.PreferencesManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.naming.InitialContext;

/** Test helpers: a fresh datastore on the internal database, beans from JNDI, credentials. */
public class CoreTestSupport {
	public static final String TEST_DB = "esp_test";

	/** Points the (copied) home's preferences at an empty internal database; the schema comes on first use. */
	public static void freshDatastore() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:15432/postgres", "postgres", "");
		try {
			Statement s = c.createStatement();
			s.executeUpdate("DROP DATABASE IF EXISTS " + TEST_DB);
			s.executeUpdate("CREATE DATABASE " + TEST_DB);
		} finally {
			c.close();
		}
		PreferencesManager preferences = new PreferencesManager();
		String[] database = { "db.driver.name", "esp.database.driver.PostgreSQL", "db.host.name", "127.0.0.1", "db.host.port", "15432",
				"db.db.name", TEST_DB, "db.user", "postgres", "db.password", "", "db.additional.settings", "" };
		for (int i = 0; i < database.length; i += 2) {
			preferences.addDefaultPreference(database[i], database[i + 1]);
		}
		preferences.removeDefaultPreference("db.external");
		PersistorFactory.reset();
	}

	@SuppressWarnings("unchecked")
	public static <T> T lookup(String name) throws Exception {
		return (T) new InitialContext().lookup(name);
	}

	public static Credentials creds(String user, String password) {
		Credentials creds = new Credentials();
		creds.setValueForKey("credentials.esp.user.name", user);
		if (password != null) {
			creds.setValueForKey("credentials.esp.password", SchemaContents.passwordHash(password));
		}
		return creds;
	}

	/** The administrator of a new datastore, whose password is empty. */
	public static Credentials admin() {
		return creds("administrator", "");
	}
}
