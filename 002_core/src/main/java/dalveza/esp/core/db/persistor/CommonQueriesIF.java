package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;

import java.util.Set;

import javax.security.auth.login.LoginException;

/** Queries the server runs often. */
public interface CommonQueriesIF {
	/** The stored credential (password hash) of a user; LoginException when there is none. */
	String getCredentialForIdentity(String identity, boolean caseSensitive) throws LoginException, PersistenceException;

	/**
	 * The one entity of defname whose attribute has that value: UnknownEntityException when there is
	 * none, PersistenceException when there are several.
	 */
	Entity getUniqueEntityWithUniqueAttribute(String defname, String attributeName, String value, Entity returnTemplate,
			Attribute[] options, Credentials creds) throws UnknownEntityException, PersistenceException;

	/** The login sessions of a machine and client type (of every client type when null). */
	Set<LoginSession> getLoginSessionsForMachine(String machineID, String clientType, Credentials creds) throws PersistenceException;

	Set<LoginSession> getLoginSessionsForGuids(Set<String> guids, Credentials creds) throws PersistenceException;
}
