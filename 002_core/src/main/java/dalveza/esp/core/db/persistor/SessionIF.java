package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;

public interface SessionIF {
	/** Sends pending writes to the database, so that queries in this transaction see them. */
	void flushCurrentSession() throws PersistenceException;
}
