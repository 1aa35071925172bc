package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;

/**
 * The calling thread's transaction. Calls nest: only the outermost begin starts one, and only its
 * commit or rollback ends it.
 */
public interface TransactionIF {
	void beginTransaction() throws PersistenceException;

	void commitTransaction() throws PersistenceException;

	void rollbackTransaction() throws PersistenceException;
}
