package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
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
import dalveza.esp.exception.EspException;
import dalveza.esp.license.LicenseManagerIF.SEAT_TYPE;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.util.Collection;

/** The server's system jobs: sessions and seats, identities, changes and events, datastore. */
public class SystemManager {
	public static final String USER_DEFNAME = "esp.user";
	public static final String USER_SHORTNAME = "esp.user.shortname";
	public static final String USER_LONGNAME = "esp.user.longname";
	public static final String REPOSITORY_DIRECTORY = "esp.repository.directory";

	private static final SystemManager INSTANCE = new SystemManager();

	public static SystemManager getInstance() {
		return INSTANCE;
	}

	public PersistorIF getPersistor() {
		return PersistorFactory.getPersistor();
	}

	/** The vault: the directory of the preference esp.repository.directory. */
	public static File getRepositoryDirectory() {
		String directory = new PreferencesManager().getDefaultPreference(REPOSITORY_DIRECTORY);
		return new File(directory == null ? "data/vault" : directory);
	}

	// ----- sessions, seats, licence

	public static SEAT_TYPE getSeatTypeFromClientType(String clientType) {
		throw new UnsupportedOperationException();
	}

	public int getNumberOfCountableSeats(SEAT_TYPE seatType) {
		throw new UnsupportedOperationException();
	}

	public void incrementSeatsTaken(SEAT_TYPE seatType) {
		throw new UnsupportedOperationException();
	}

	public void decrementSeatsTaken(SEAT_TYPE seatType) {
		throw new UnsupportedOperationException();
	}

	public boolean isAdmin(Credentials creds) {
		throw new UnsupportedOperationException();
	}

	public boolean isLocalAdmin(LoginSession session) {
		throw new UnsupportedOperationException();
	}

	public boolean isLocalAdmin(Credentials creds) {
		throw new UnsupportedOperationException();
	}

	public String login(Credentials creds, LoginSession clientInfo) throws EspException {
		throw new UnsupportedOperationException();
	}

	public LoginSession logout(Credentials creds) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException {
		throw new UnsupportedOperationException();
	}

	public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void reapSeats() throws EspException {
		throw new UnsupportedOperationException();
	}

	// ----- identities and passwords

	public void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws EspException {
		throw new UnsupportedOperationException();
	}

	public AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void changePassword(Credentials creds, String newPassword) throws EspException {
		throw new UnsupportedOperationException();
	}

	public String checkUserName(Credentials creds, Attribute[] options) throws EspException {
		throw new UnsupportedOperationException();
	}

	// ----- changes, events, server info

	public Change[] getChanges(Attribute[] options, Credentials creds) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void deleteChanges(Attribute[] options, Credentials creds) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void addEvents(Credentials creds, Event[] events, Long referenceTime) throws EspException {
		throw new UnsupportedOperationException();
	}

	public Collection<Attribute> getServerInfo(Credentials creds) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void cleanDatabase(Credentials creds) throws EspException {
		throw new UnsupportedOperationException();
	}

	// ----- directory services

	public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException {
		throw new UnsupportedOperationException();
	}

	public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException {
		throw new UnsupportedOperationException();
	}

	public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException {
		throw new UnsupportedOperationException();
	}

	public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws EspException {
		throw new UnsupportedOperationException();
	}

	public IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service,
			Attribute[] searchCriteria, String[] restrictAttrs) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void synchronizeIdentityMappings(Credentials creds, String[] mappingUuids, Attribute[] options) throws EspException {
		throw new UnsupportedOperationException();
	}

	public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void handleLDAPObjectChanges(Credentials creds, Entity[] objectsChanged) throws EspException {
		throw new UnsupportedOperationException();
	}

	// ----- datastore operations

	public void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void backupDatastore(Attribute[] backupSpec, Attribute[] options) throws EspException {
		throw new UnsupportedOperationException();
	}

	public void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
			throws EspException {
		throw new UnsupportedOperationException();
	}

	public void moveRepository(Attribute[] repositorySpec, Attribute[] options) throws EspException {
		throw new UnsupportedOperationException();
	}

	public Attribute[] checkDatastoreOperationStatus() throws EspException {
		throw new UnsupportedOperationException();
	}

	public void cancelDatastoreOperation() throws EspException {
		throw new UnsupportedOperationException();
	}
}
