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

import java.util.Collection;

/** The business methods of the SystemFacade session bean. */
public interface SystemFacadeIF {
	Collection getServerInfo(Credentials creds) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void cleanDatabase(Credentials creds) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	Integer seatCount(Credentials creds) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	Change[] getChanges(Attribute[] options, Credentials creds) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void deleteChanges(Attribute[] options, Credentials creds) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	String login(Credentials creds, LoginSession clientInfo) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	String login(Credentials creds, LoginSession clientInfo, boolean requiresAdmin) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void regenerateReport(Credentials creds, String reportName) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void logout(Credentials creds) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void forceLogouts(Credentials creds, String[] loginUUIDs) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws java.rmi.RemoteException;

	void updateAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws java.rmi.RemoteException;

	AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws java.rmi.RemoteException;

	void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws java.rmi.RemoteException;

	void changePassword(Credentials creds, String newPassword) throws java.rmi.RemoteException;

	IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void deleteIdentityService(Credentials creds, String serviceUuid) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void addEvents(Credentials creds, Event[] events, Long referenceTime) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	String checkUserName(Credentials creds) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	Entity generateReport(Credentials creds, ReportConfiguration config) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;

	void handleLDAPObjectChanges(Credentials credentials, Entity[] objectsChanged) throws java.rmi.RemoteException, dalveza.esp.exception.EspException;

	void synchronizeIdentityMappings(Credentials credentials, String[] mappingUuids, Attribute[] options) throws dalveza.esp.exception.EspException, java.rmi.RemoteException;
}
