/*
 * Declares the entity calls: adding, deleting and updating entities, the asset steps, queries and
 * access controls. Each method takes the caller's Credentials, placed last in the collection
 * methods and getCascadedPermissionSet, and first in the query and access-control methods.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;
import java.rmi.RemoteException;
import java.util.Collection;

/** The business methods of the EntityFacade session bean. */
public interface EntityFacadeIF {
	/**
	 * The collections here are raw, and only createAssetsWithData declares Collection<Entity>.
	 */
	Collection addEntities(Collection entities, Credentials creds) throws EspException, RemoteException;

	void deleteEntities(Collection entities, Credentials creds) throws EspException, RemoteException;

	Attribute[] deleteAttributesFromEntities(Collection entities, Credentials creds) throws EspException, RemoteException;

	Attribute[] updateEntities(Collection entities, Credentials creds) throws EspException, RemoteException;

	Entity getCascadedPermissionSet(String permSetDefname, Credentials creds) throws EspException, RemoteException;

	Collection prepareToAddAssets(Collection entities, Credentials creds) throws EspException, RemoteException;

	void abortAddAssets(Collection entities, Credentials creds) throws EspException, RemoteException;

	/**
	 * These three take the same parameters as QueryIF's methods of the same names, with
	 * Credentials moved from last to first, so a call passed on to QueryIF needs its arguments
	 * reordered.
	 */
	Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options) throws EspException, RemoteException;

	String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException, RemoteException;

	/**
	 * Returns a boxed Long, where QueryIF.queryForCount returns a primitive long.
	 */
	Long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException, RemoteException;

	Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options) throws EspException, RemoteException;

	AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs) throws EspException, RemoteException;

	/**
	 * Deletes by guid strings, while updateAccessControls takes whole AccessControl objects.
	 */
	void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException, RemoteException;

	void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException, RemoteException;

	AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions) throws EspException, RemoteException;

	Collection<Entity> createAssetsWithData(Collection<Entity> assets, Credentials creds) throws EspException, RemoteException;
}
