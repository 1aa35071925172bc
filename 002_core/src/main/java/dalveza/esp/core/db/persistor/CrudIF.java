package dalveza.esp.core.db.persistor;

import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;

import java.util.Collection;

/** Writes and reads of single entities and of stored credentials. */
public interface CrudIF {
	/** Stores new entities; an entity without a guid is given one. */
	Collection<Entity> addEntities(Collection<Entity> entities, Credentials creds) throws PersistenceException;

	/**
	 * Writes an entity's attributes: with replaceAll, its attributes become exactly those given;
	 * otherwise only the attributes named are replaced.
	 */
	void updateEntity(Entity entity, boolean replaceAll, Credentials creds) throws PersistenceException;

	void deleteEntity(String guid, Credentials creds) throws PersistenceException;

	/**
	 * Removes the entity's named attributes (only the given value where one is given) and returns
	 * those removed.
	 */
	Attribute[] deleteAttributes(Entity entity, Credentials creds) throws PersistenceException;

	/** The entity with that guid, its attributes as the template selects, or null. */
	Entity readEntity(String guid, Entity template, Credentials creds) throws PersistenceException;

	Collection<IdentityServiceDescription> readAllIdentityServiceDescriptions(Credentials creds) throws PersistenceException;

	void addAuthenticationIdentity(AuthenticationIdentity ai, Credentials creds) throws PersistenceException;

	/** Stores ai under identity (a rename when they differ), adding it when there is none. */
	void updateAuthenticationIdentity(String identity, AuthenticationIdentity ai, Credentials creds) throws PersistenceException;

	void deleteAuthenticationIdentity(String identity, Credentials creds) throws PersistenceException;

	AuthenticationIdentity[] getAuthenticationIdentities(Credentials creds) throws PersistenceException;
}
