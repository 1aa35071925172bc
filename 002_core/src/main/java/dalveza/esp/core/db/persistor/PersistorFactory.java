package dalveza.esp.core.db.persistor;

import dalveza.esp.db.DatabaseConfiguration;

/** The persistor of the database the preferences name. */
public class PersistorFactory {
	private static JdbcPersistor persistor;

	public static synchronized PersistorIF getPersistor() {
		if (persistor == null) {
			persistor = new JdbcPersistor(DatabaseConfiguration.fromPreferences());
		}
		return persistor;
	}

	/** Forgets the persistor, so that the next one reads the database preferences again. */
	public static synchronized void reset() {
		persistor = null;
	}
}
