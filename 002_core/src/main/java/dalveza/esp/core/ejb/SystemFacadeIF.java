/*
 * Declares the system calls: server information and cleanup, change records, login sessions,
 * authentication identities and passwords, directory identity services and their mappings, events
 * and reports. Every method takes the caller's Credentials, first in the list except in getChanges
 * and deleteChanges, where it comes last. SystemFacadeRemote adds nothing, so the remote view
 * offers exactly these methods.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

/** The business methods of the SystemFacade session bean. */
public interface SystemFacadeIF {
	Collection getServerInfo(Credentials creds) throws EspException, RemoteException;

	void cleanDatabase(Credentials creds) throws EspException, RemoteException;

	Integer seatCount(Credentials creds) throws EspException, RemoteException;

	Change[] getChanges(Attribute[] options, Credentials creds) throws EspException, RemoteException;

	void deleteChanges(Attribute[] options, Credentials creds) throws EspException, RemoteException;

	/**
	 * Has the same parameters as the three-argument login below, without the requiresAdmin flag.
	 */
	String login(Credentials creds, LoginSession clientInfo) throws EspException, RemoteException;

	String login(Credentials creds, LoginSession clientInfo, boolean requiresAdmin) throws EspException, RemoteException;

	void regenerateReport(Credentials creds, String reportName) throws EspException, RemoteException;

	void logout(Credentials creds) throws EspException, RemoteException;

	void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException, RemoteException;

	LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException, RemoteException;

	/**
	 * This method and the next four (updateAuthIdentities, getAuthIdentities,
	 * deleteAuthIdentities, changePassword) declare only RemoteException, so a caller that catches
	 * EspException around them catches nothing checked.
	 */
	void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException;

	void updateAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException;

	/**
	 * AuthenticationIdentity is the type that SchemaContents.identities builds from a user name
	 * and a passwordHash result.
	 */
	AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws RemoteException;

	void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException;

	void changePassword(Credentials creds, String newPassword) throws RemoteException;

	IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException, RemoteException;

	IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException;

	/**
	 * Mappings and services are deleted by uuid strings, while the update calls take whole
	 * IdentityMapping and IdentityServiceDescription objects.
	 */
	void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException, RemoteException;

	void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException, RemoteException;

	/**
	 * Takes the service's uuid; IdentityMapping keeps its service's guid in its SERVICE attribute.
	 */
	IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws EspException, RemoteException;

	IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException, RemoteException;

	IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) throws EspException, RemoteException;

	void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException, RemoteException;

	void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException;

	void addEvents(Credentials creds, Event[] events, Long referenceTime) throws EspException, RemoteException;

	Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException;

	String checkUserName(Credentials creds) throws EspException, RemoteException;

	Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException, RemoteException;

	/**
	 * Declares RemoteException before EspException, the reverse of the other methods, which makes
	 * no difference to callers.
	 */
	void handleLDAPObjectChanges(Credentials credentials, Entity[] objectsChanged) throws RemoteException, EspException;

	void synchronizeIdentityMappings(Credentials credentials, String[] mappingUuids, Attribute[] options) throws EspException, RemoteException;
}
