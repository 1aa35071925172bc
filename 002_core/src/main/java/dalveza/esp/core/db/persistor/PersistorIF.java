package dalveza.esp.core.db.persistor;

/** The datastore's database, seen through its parts. */
public interface PersistorIF {
	TransactionIF getTransactionIF();

	SessionIF getSessionIF();

	CrudIF getCrudIF();

	QueryIF getQueryIF();

	CommonQueriesIF getCommonQueriesIF();

	UtilsIF getUtilsIF();
}
