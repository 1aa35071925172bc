package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

/**
 * Queries for entities. Options: query.option.case-sensitive = false compares values without case.
 * A null return template returns every attribute.
 */
public interface QueryIF {
	String OPTION_CASE_SENSITIVE = "query.option.case-sensitive";

	Entity[] queryForEntities(QueryTerm qt, Entity returnTemplate, Attribute[] options, Credentials creds) throws PersistenceException;

	String[] queryForGuids(QueryTerm qt, Attribute[] options, Credentials creds) throws PersistenceException;

	long queryForCount(QueryTerm qt, Attribute[] options, Credentials creds) throws PersistenceException;
}
