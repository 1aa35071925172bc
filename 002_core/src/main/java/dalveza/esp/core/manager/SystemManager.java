/*
 * Server housekeeping that runs through the persistor from PersistorFactory: login sessions and
 * seat counts, authentication identities, recorded changes and events, directory identity services
 * with user import, and datastore jobs handed on to DatastoreManager. Seat counts live in one
 * stored entity per SEAT_TYPE, created with zero on first use; forceLogouts lowers them and
 * reapSeats rebuilds them from the stored sessions. Directory import goes from a mapping to its
 * service, then to a workgroup, then to a directory search, and each entry found is written as a
 * user keyed by the entry's DN in USER_LDAPSOURCEDN_ATTR_DEF.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.license.LicenseManagerIF.SEAT_TYPE;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.NamingException;

/** The server's system jobs: sessions and seats, identities, changes and events, datastore. */
public class SystemManager {
	public static final String USER_DEFNAME = "esp.user";
	public static final String USER_SHORTNAME = "esp.user.shortname";
	public static final String USER_LONGNAME = "esp.user.longname";
	/**
	 * Preference key read by getRepositoryDirectory.
	 */
	public static final String REPOSITORY_DIRECTORY = "esp.repository.directory";

	/**
	 * Query option passed to every user short-name lookup here (login, checkUserName, importUser)
	 * so that names match regardless of case.
	 */
	static final Attribute[] CASE_INSENSITIVE = { new Attribute("query.option.case-sensitive", "false") };

	/**
	 * Eager singleton returned by getInstance.
	 */
	private static final SystemManager INSTANCE = new SystemManager();

	public static SystemManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The factory is asked on every call; no persistor reference is cached in this class.
	 */
	public PersistorIF getPersistor() {
		return PersistorFactory.getPersistor();
	}

	/** The vault: the directory of the preference esp.repository.directory. */
	public static File getRepositoryDirectory() {
		String directory = new PreferencesManager().getDefaultPreference(REPOSITORY_DIRECTORY);
		// The fallback is a relative path, so it resolves against the process's working directory.
		return new File(directory == null ? "data/vault" : directory);
	}

	// ----- sessions, seats, licence

	/** The client type whose logins take core-client seats; every other takes main-product seats. */
	public static final String CLIENT_TYPE_CORE = "CoreClient";
	public static final String ADMINISTRATOR = "administrator";
	public static final String LOCALHOST = "127.0.0.1";
	/**
	 * One entity per seat type, holding the type's enum name and the taken count as a decimal
	 * string.
	 */
	static final String SEATS_DEFNAME = "esp.seats";
	static final String SEATS_TYPE = "esp.seats.type";
	static final String SEATS_TAKEN = "esp.seats.taken";

	public static SEAT_TYPE getSeatTypeFromClientType(String clientType) {
		// The match is exact and case-sensitive; null or any other string, such as "coreclient",
		// gives MAIN_PRODUCT.
		return CLIENT_TYPE_CORE.equals(clientType) ? SEAT_TYPE.CORE_CLIENT : SEAT_TYPE.MAIN_PRODUCT;
	}

	/**
	 * Searched with null credentials by the type's enum name; if several match, the first is used.
	 * On first use a pool with "0" taken is created and stored, so callers always get an entity
	 * back.
	 */
	private Entity seats(SEAT_TYPE seatType) throws EspException {
		Entity[] found = getPersistor().getQueryIF().queryForEntities(new Query(SEATS_DEFNAME).eq(SEATS_TYPE, seatType.name()).toQueryTerm(),
				null, null, null);
		if (found.length > 0) {
			return found[0];
		}
		Entity seats = new Entity(SEATS_DEFNAME);
		seats.addAttribute(new Attribute(SEATS_TYPE, seatType.name()));
		seats.addAttribute(new Attribute(SEATS_TAKEN, "0"));
		getPersistor().getCrudIF().addEntities(Collections.singletonList(seats), null);
		return seats;
	}

	/** The seats of that pool taken now. */
	public int getNumberOfCountableSeats(SEAT_TYPE seatType) throws EspException {
		// Parses the stored decimal string each time; nothing is held in memory.
		return Integer.parseInt(seats(seatType).getAttributeValueString(SEATS_TAKEN));
	}

	/**
	 * Fetches the pool entity again through seats and overwrites its count.
	 */
	private void setSeatsTaken(SEAT_TYPE seatType, int taken) throws EspException {
		Entity seats = seats(seatType);
		seats.setAttribute(SEATS_TAKEN, Integer.toString(taken));
		getPersistor().getCrudIF().updateEntity(seats, false, null);
	}

	public void incrementSeatsTaken(SEAT_TYPE seatType) throws EspException {
		// Reads the stored count and then writes it back plus one, as two separate persistor
		// calls; 3 becomes 4.
		setSeatsTaken(seatType, getNumberOfCountableSeats(seatType) + 1);
	}

	public void decrementSeatsTaken(SEAT_TYPE seatType) throws EspException {
		// Reads the stored count and then writes it back one lower, as two separate persistor
		// calls.
		setSeatsTaken(seatType, getNumberOfCountableSeats(seatType) - 1);
	}

	/** True for the administrator account. */
	public boolean isAdmin(Credentials creds) {
		// The name is compared ignoring case, so "Administrator" counts as the admin too.
		return ADMINISTRATOR.equalsIgnoreCase(creds.getValueForKey("credentials.esp.user.name"));
	}

	/** True for the administrator logged on from this machine. */
	public boolean isLocalAdmin(LoginSession session) {
		// Both conditions are needed; the administrator signed in from any other address is not
		// local and takes a seat.
		return ADMINISTRATOR.equalsIgnoreCase(session.getUserShortName()) && LOCALHOST.equals(session.getMachineIP());
	}

	/** True when the credentials' login session is the local administrator's. */
	public boolean isLocalAdmin(Credentials creds) throws EspException {
		Set<LoginSession> sessions = getPersistor().getCommonQueriesIF().getLoginSessionsForGuids(
				Collections.singleton(creds.getValueForKey("credentials.esp.loginID")), creds);
		// False when the credentials' login ID has no stored session; otherwise only the first
		// session found is checked.
		return !sessions.isEmpty() && isLocalAdmin(sessions.iterator().next());
	}

	/**
	 * Records the client's login session, completed with the credentials' user and the time;
	 * returns its login ID.
	 */
	public String login(Credentials creds, LoginSession clientInfo) throws EspException {
		// The user is found ignoring case, and its stored short name then replaces the spelling
		// used in the credentials.
		Entity user = getPersistor().getCommonQueriesIF().getUniqueEntityWithUniqueAttribute(USER_DEFNAME, USER_SHORTNAME,
				creds.getValueForKey("credentials.esp.user.name"), null, CASE_INSENSITIVE, creds);
		// Clears any client-sent guid and sets the definition so the session is stored as a new
		// LoginSession; the login ID returned below is the guid read after addEntities.
		clientInfo.setGuid(null);
		clientInfo.setDefname(LoginSession.DEFNAME);
		clientInfo.setUserShortName(user.getAttributeValueString(USER_SHORTNAME));
		// The long name is only set when the user has one, so a client-sent value is otherwise
		// left in place.
		if (user.getAttributeValueString(USER_LONGNAME) != null) {
			clientInfo.setUserLongName(user.getAttributeValueString(USER_LONGNAME));
		}
		// A machine UUID sent by the client is kept; the credentials' machine ID only fills the
		// gap.
		if (clientInfo.getMachineUUID() == null) {
			clientInfo.setMachineUUID(creds.getValueForKey("credentials.esp.machineID"));
		}
		// A new formatter on each call, because SimpleDateFormat is not thread-safe; the result is
		// UTC time in the shape year-month-day 'T' hours:minutes:seconds.milliseconds 'Z'.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		clientInfo.setLoginTime(utc.format(new Date()));
		getPersistor().getCrudIF().addEntities(Collections.<Entity> singletonList(clientInfo), creds);
		return clientInfo.getGuid();
	}

	/** Removes the credentials' login session and returns it. */
	public LoginSession logout(Credentials creds) throws EspException {
		String loginID = creds.getValueForKey("credentials.esp.loginID");
		Set<LoginSession> sessions = getPersistor().getCommonQueriesIF().getLoginSessionsForGuids(Collections.singleton(loginID), creds);
		// The check comes before the delete, so an unknown login ID removes nothing. The session
		// returned was read before it was deleted, and no seat count is changed here.
		if (sessions.isEmpty()) {
			throw new InvalidCredentialsException("No login session " + loginID);
		}
		getPersistor().getCrudIF().deleteEntity(loginID, creds);
		return sessions.iterator().next();
	}

	/** Ends the login sessions, giving back a machine's seat with its last session. */
	public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException {
		// The set drops duplicate IDs, so each session is handled once.
		Set<String> uuids = new HashSet<String>(Arrays.asList(loginUUIDs));
		for (LoginSession session : getPersistor().getCommonQueriesIF().getLoginSessionsForGuids(uuids, creds)) {
			getPersistor().getCrudIF().deleteEntity(session.getGuid(), creds);
			// The session is deleted before the count, so it is not counted itself. A seat is
			// given back only when it was not the local admin's and no non-local session remains
			// for that machine and client type: of two CoreClient sessions on one machine,
			// removing the first keeps the seat and removing the second lowers CORE_CLIENT.
			if (!isLocalAdmin(session) && countNonLocal(getPersistor().getCommonQueriesIF().getLoginSessionsForMachine(
					session.getMachineUUID(), session.getClientType(), creds)) == 0) {
				decrementSeatsTaken(getSeatTypeFromClientType(session.getClientType()));
			}
		}
	}

	/**
	 * Local admin sessions hold no seat, so they are left out of the count.
	 */
	private int countNonLocal(Collection<LoginSession> sessions) {
		int count = 0;
		for (LoginSession session : sessions) {
			if (!isLocalAdmin(session)) {
				count++;
			}
		}
		return count;
	}

	/** The login sessions that hold every criterion's value, all of them without criteria. */
	public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException {
		// Each criterion adds one equality term; null criteria leave only the definition, which
		// selects every session.
		Query query = new Query(LoginSession.DEFNAME);
		if (matchCriteria != null) {
			for (Attribute a : matchCriteria) {
				query.eq(a.getName(), a.getValue());
			}
		}
		Entity[] found = getPersistor().getQueryIF().queryForEntities(query.toQueryTerm(), null, null, creds);
		LoginSession[] sessions = new LoginSession[found.length];
		for (int i = 0; i < found.length; i++) {
			sessions[i] = new LoginSession(found[i]);
		}
		return sessions;
	}

	/** Counts the seats again from the recorded sessions: one per machine and client type. */
	public void reapSeats() throws EspException {
		// Every type starts with an empty set, so a type with no sessions is written back as 0.
		Map<SEAT_TYPE, Set<String>> taken = new HashMap<SEAT_TYPE, Set<String>>();
		for (SEAT_TYPE type : SEAT_TYPE.values()) {
			taken.put(type, new HashSet<String>());
		}
		// Reads every session with null credentials.
		for (LoginSession session : getLoginSessions(null, null)) {
			if (!isLocalAdmin(session)) {
				// The key joins machine UUID and client type with a tab, so several sessions of
				// one client type on one machine take one seat. Two different non-core client
				// types on the same machine give two MAIN_PRODUCT keys.
				taken.get(getSeatTypeFromClientType(session.getClientType())).add(session.getMachineUUID() + "\t" + session.getClientType());
			}
		}
		for (SEAT_TYPE type : SEAT_TYPE.values()) {
			setSeatsTaken(type, taken.get(type).size());
		}
	}

	// ----- identities and passwords

	public void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws EspException {
		// One call per identity; an exception stops the loop, and the identities before it stay
		// added.
		for (AuthenticationIdentity ai : authIdentities) {
			getPersistor().getCrudIF().addAuthenticationIdentity(ai, creds);
		}
	}

	public void updateAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws EspException {
		for (AuthenticationIdentity ai : authIdentities) {
			// Each identity is updated under its own identity name.
			getPersistor().getCrudIF().updateAuthenticationIdentity(ai.getIdentity(), ai, creds);
		}
	}

	public AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws EspException {
		return getPersistor().getCrudIF().getAuthenticationIdentities(creds);
	}

	public void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws EspException {
		for (AuthenticationIdentity ai : authIdentities) {
			getPersistor().getCrudIF().deleteAuthenticationIdentity(ai.getIdentity(), creds);
		}
	}

	/** Sets the caller's own stored credential (the hash of the new password). */
	public void changePassword(Credentials creds, String newPassword) throws EspException {
		// Uses the name as stored, so the case used in the credentials does not matter.
		String name = checkUserName(creds, null);
		getPersistor().getCrudIF().updateAuthenticationIdentity(name, new AuthenticationIdentity(name, newPassword), creds);
	}

	/** The user name of the credentials as it is stored (sign-in ignores case), or null for none. */
	public String checkUserName(Credentials creds, Attribute[] options) throws EspException {
		try {
			return getPersistor().getCommonQueriesIF().getUniqueEntityWithUniqueAttribute(USER_DEFNAME, USER_SHORTNAME,
					creds.getValueForKey("credentials.esp.user.name"), null, CASE_INSENSITIVE, creds).getAttributeValueString(USER_SHORTNAME);
		} catch (UnknownEntityException e) {
			return null;
		}
	}

	// ----- changes, events, server info

	/** Options of getChanges and deleteChanges: changes after, before a time (ms), of a definition. */
	public static final String CHANGES_SINCE = "esp.option.changes.since";
	public static final String CHANGES_BEFORE = "esp.option.changes.before";
	public static final String CHANGES_DEFNAME = "esp.option.changes.defname";

	/** The recorded changes the options select, oldest first. */
	public Change[] getChanges(Attribute[] options, Credentials creds) throws EspException {
		// Values are milliseconds as decimal strings and are parsed for each change.
		String since = Attribute.find(options, CHANGES_SINCE), before = Attribute.find(options, CHANGES_BEFORE);
		Query query = new Query(Change.DEFNAME);
		if (Attribute.find(options, CHANGES_DEFNAME) != null) {
			query.eq(Change.ENTITY_DEFNAME, Attribute.find(options, CHANGES_DEFNAME));
		}
		List<Change> changes = new ArrayList<Change>();
		for (Entity e : getPersistor().getQueryIF().queryForEntities(query.toQueryTerm(), null, null, creds)) {
			Change change = new Change(e);
			// Both bounds are exclusive and applied in memory: with since 1000 and before 2000, a
			// change at 1000 or 2000 is dropped and one at 1500 is kept.
			if ((since == null || change.getTime() > Long.parseLong(since)) && (before == null || change.getTime() < Long.parseLong(before))) {
				changes.add(change);
			}
		}
		// Ascending by time; Collections.sort is stable, so ties keep the order the query gave.
		Collections.sort(changes, new Comparator<Change>() {
			public int compare(Change a, Change b) {
				return Long.valueOf(a.getTime()).compareTo(b.getTime());
			}
		});
		return changes.toArray(new Change[changes.size()]);
	}

	public void deleteChanges(Attribute[] options, Credentials creds) throws EspException {
		// Deletes exactly what getChanges selects with the same options, bounds included.
		for (Change change : getChanges(options, creds)) {
			getPersistor().getCrudIF().deleteEntity(change.getGuid(), creds);
		}
	}

	/**
	 * Stores the events. A client's clock may differ from the server's: with a referenceTime (the
	 * client's time when it sent them), event times move by the difference.
	 */
	public void addEvents(Credentials creds, Event[] events, Long referenceTime) throws EspException {
		// shift is server time minus the client's send time: a reference of 10000 read while the
		// server clock shows 12000 gives 2000, and an event at 9500 is stored at 11500. A null
		// reference leaves times unchanged.
		long shift = referenceTime == null ? 0 : System.currentTimeMillis() - referenceTime;
		for (Event event : events) {
			// The caller's Event objects are changed in place; clearing the guid makes each one
			// stored as a new entity.
			event.setGuid(null);
			event.setTime(event.getTime() + shift);
		}
		getPersistor().getCrudIF().addEntities(Arrays.<Entity> asList(events), creds);
	}

	/** The versions of the server: its domains', its build's and the product's. */
	public Collection<Attribute> getServerInfo(Credentials creds) throws EspException {
		List<Attribute> info = new ArrayList<Attribute>();
		for (Entity domain : new DomainManager().getDomains(null, creds)) {
			String name = domain.getAttributeValueString(DomainManager.NAME);
			// The core domain gets the key "esp.core domain version", with spaces; every other
			// domain gets "<name>.domain.version".
			String key = name.equals("esp.core") ? "esp.core domain version" : name + ".domain.version";
			info.add(new Attribute(key, domain.getAttributeValueString(DomainManager.VERSION)));
		}
		Properties version = new Properties();
		try {
			// Read from the classpath on every call; the finally block closes the stream even when
			// load fails.
			InputStream in = SystemManager.class.getResourceAsStream("/dalveza/esp/core/version.properties");
			try {
				version.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read failure is wrapped as EspException with its cause.
			throw new EspException("Cannot read the server version", e);
		}
		info.add(new Attribute("version.build", version.getProperty("version.build")));
		info.add(new Attribute("version.product.esp", version.getProperty("version.product.esp")));
		return info;
	}

	/** Removes what no longer belongs to anything: attributes of no entity, assets never completed. */
	public void cleanDatabase(Credentials creds) throws EspException {
		// Orphans are removed first; then every entity flagged ASSET_PENDING "true" is deleted,
		// using a query built with a null definition and only that term.
		getPersistor().getUtilsIF().removeOrphans();
		for (Entity asset : getPersistor().getQueryIF().queryForEntities(
				new Query(null).eq(EntityManager.ASSET_PENDING, "true").toQueryTerm(), null, null, creds)) {
			getPersistor().getCrudIF().deleteEntity(asset.getGuid(), creds);
		}
	}

	// ----- directory services

	public static final String WORKGROUP_DEFNAME = "esp.workgroup";
	public static final String WORKGROUP_NAME = "esp.workgroup.name";

	/**
	 * Clears the guid and sets the definition so the entity is stored as new, and returns the same
	 * object so callers get the stored result.
	 */
	private <T extends Entity> T add(T entity, String defname, Credentials creds) throws EspException {
		entity.setGuid(null);
		entity.setDefname(defname);
		getPersistor().getCrudIF().addEntities(Collections.<Entity> singletonList(entity), creds);
		return entity;
	}

	private Entity[] query(Query query, Credentials creds) throws EspException {
		return getPersistor().getQueryIF().queryForEntities(query.toQueryTerm(), null, null, creds);
	}

	public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException {
		return add(service, IdentityServiceDescription.DEFNAME, creds);
	}

	public void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException {
		getPersistor().getCrudIF().updateEntity(service, true, creds);
	}

	/** Removes the service and its mappings. */
	public void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException {
		// The mappings are deleted before the service, one at a time.
		for (IdentityMapping mapping : getIdentityMappingsForService(creds, serviceUuid)) {
			getPersistor().getCrudIF().deleteEntity(mapping.getGuid(), creds);
		}
		getPersistor().getCrudIF().deleteEntity(serviceUuid, creds);
	}

	public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException {
		Collection<IdentityServiceDescription> services = getPersistor().getCrudIF().readAllIdentityServiceDescriptions(creds);
		return services.toArray(new IdentityServiceDescription[services.size()]);
	}

	public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException {
		for (IdentityMapping mapping : mappings) {
			add(mapping, IdentityMapping.DEFNAME, creds);
		}
		// Returns the same array; add has cleared each element's guid and set its definition
		// before storing it.
		return mappings;
	}

	public void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException {
		getPersistor().getCrudIF().updateEntity(mapping, true, creds);
	}

	public void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException {
		for (String uuid : mappingUuids) {
			getPersistor().getCrudIF().deleteEntity(uuid, creds);
		}
	}

	public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws EspException {
		// Mappings are linked to their service by the service's uuid in IdentityMapping.SERVICE.
		Entity[] found = query(new Query(IdentityMapping.DEFNAME).eq(IdentityMapping.SERVICE, serviceUuid), creds);
		IdentityMapping[] mappings = new IdentityMapping[found.length];
		for (int i = 0; i < found.length; i++) {
			mappings[i] = new IdentityMapping(found[i]);
		}
		return mappings;
	}

	/** The service's directory entries that hold every criterion's value, with the attributes named. */
	public IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service,
			Attribute[] searchCriteria, String[] restrictAttrs) throws EspException {
		// Builds an AND filter such as "(&(objectClass=*)(cn=a)(mail=b))"; with null criteria it
		// stays "(&(objectClass=*))", which matches every entry. Only values are escaped, not
		// attribute names.
		StringBuilder filter = new StringBuilder("(&(objectClass=*)");
		if (searchCriteria != null) {
			for (Attribute criterion : searchCriteria) {
				filter.append('(').append(criterion.getName()).append('=').append(escapeFilterValue(criterion.getValue())).append(')');
			}
		}
		try {
			// The closing parenthesis of the AND is appended only here.
			return new IdentityServiceQueryResult(new IdentityServiceConnection(service).search(filter.append(')').toString(), restrictAttrs));
		} catch (NamingException e) {
			throw new EspException("The directory search failed: " + e.getMessage(), e);
		}
	}

	/** A value as an LDAP filter takes it (RFC 4515): its special characters escaped. */
	static String escapeFilterValue(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			// Backslash, '*', '(', ')' and NUL become a backslash and two lowercase hex digits of
			// the char code: "a*b" becomes "a\2ab", and ")" becomes "\29".
			if (c == '\\' || c == '*' || c == '(' || c == ')' || c == 0) {
				escaped.append('\\').append(String.format("%02x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/** The workgroup of that name, created when there is none. */
	private Entity workgroup(String name, Credentials creds) throws EspException {
		// The first workgroup with that name is reused; otherwise one is stored with only its
		// name, and add sets its definition.
		Entity[] found = query(new Query(WORKGROUP_DEFNAME).eq(WORKGROUP_NAME, name), creds);
		if (found.length > 0) {
			return found[0];
		}
		Entity workgroup = new Entity();
		workgroup.addAttribute(new Attribute(WORKGROUP_NAME, name));
		return add(workgroup, WORKGROUP_DEFNAME, creds);
	}

	/**
	 * Imports the directory users each mapping selects as users of its workgroup, marked as
	 * imported; users imported before are updated.
	 */
	public void synchronizeIdentityMappings(Credentials creds, String[] mappingUuids, Attribute[] options) throws EspException {
		// For each mapping: read it and its service, make sure its workgroup exists, search the
		// directory, then import each entry. An exception stops the loop, and the mappings before
		// it stay imported.
		for (String uuid : mappingUuids) {
			IdentityMapping mapping = new IdentityMapping(getPersistor().getCrudIF().readEntity(uuid, null, creds));
			IdentityServiceDescription service = new IdentityServiceDescription(
					getPersistor().getCrudIF().readEntity(mapping.getServiceUuid(), null, creds));
			Entity workgroup = workgroup(mapping.getWorkgroup(), creds);
			Entity[] entries;
			try {
				// Only the three attributes the mapping names are requested, and they are all that
				// importUser reads.
				entries = new IdentityServiceConnection(service).search(mapping.getFilter(),
						new String[] { mapping.getShortNameAttribute(), mapping.getLongNameAttribute(), mapping.getPrincipalAttribute() });
			} catch (NamingException e) {
				throw new EspException("The directory search failed: " + e.getMessage(), e);
			}
			for (Entity entry : entries) {
				importUser(entry, mapping, service.getGuid(), workgroup.getGuid(), creds);
			}
		}
	}

	/** Creates or updates the user a directory entry stands for; a local user of that name is left alone. */
	private void importUser(Entity entry, IdentityMapping mapping, String serviceUuid, String workgroupGuid, Credentials creds)
			throws EspException {
		// Entries without a short-name value are skipped.
		String shortName = entry.getAttributeValueString(mapping.getShortNameAttribute());
		if (shortName == null) {
			return;
		}
		// An entry's guid is its DN; a user imported before is found by that DN.
		Entity[] imported = query(new Query(USER_DEFNAME).eq(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, entry.getGuid()), creds);
		Entity user = imported.length > 0 ? imported[0] : new Entity(USER_DEFNAME);
		// A new import is refused when any stored user already has the short name, compared
		// ignoring case; a user found by DN above is always updated.
		if (imported.length == 0 && getPersistor().getQueryIF().queryForEntities(
				new Query(USER_DEFNAME).eq(USER_SHORTNAME, shortName).toQueryTerm(), null, CASE_INSENSITIVE, creds).length > 0) {
			CoreServiceLog.warn("A local user " + shortName + " exists; " + entry.getGuid() + " is not imported.");
			return;
		}
		user.setAttribute(USER_SHORTNAME, shortName);
		String longName = entry.getAttributeValueString(mapping.getLongNameAttribute());
		// Without a long-name value, the short name is used.
		user.setAttribute(USER_LONGNAME, longName == null ? shortName : longName);
		user.setAttribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF, "true");
		user.setAttribute(IdentityConstants.USER_USESSSO_ATTR_DEF, "true");
		user.setAttribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF, serviceUuid);
		user.setAttribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, entry.getGuid());
		String principal = entry.getAttributeValueString(mapping.getPrincipalAttribute());
		// Without a principal value, any principal stored earlier is kept.
		if (principal != null) {
			user.setAttribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF, principal);
		}
		user.setAttribute(EntityManager.USER_WORKGROUP, workgroupGuid);
		// A null guid means the user was created new at the lookup above, so it is added;
		// otherwise the stored user is updated.
		if (user.getGuid() == null) {
			add(user, USER_DEFNAME, creds);
		} else {
			getPersistor().getCrudIF().updateEntity(user, false, creds);
		}
	}

	/** The workgroups of the service's mappings, created where they are missing. */
	public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException {
		IdentityMapping[] mappings = getIdentityMappingsForService(creds, service.getGuid());
		Entity[] workgroups = new Entity[mappings.length];
		for (int i = 0; i < mappings.length; i++) {
			// The result follows the order of the mappings; two mappings naming the same workgroup
			// get the same entity.
			workgroups[i] = workgroup(mappings[i].getWorkgroup(), creds);
		}
		return workgroups;
	}

	/**
	 * Updates the users imported from the changed directory entries (guid: the entry's DN), with the
	 * attribute names of their service's mappings.
	 */
	public void handleLDAPObjectChanges(Credentials creds, Entity[] objectsChanged) throws EspException {
		for (Entity entry : objectsChanged) {
			// Users are found by the entry's DN. Each mapping of the user's service is applied in
			// turn, so with several mappings the last one's attribute names win, and the user
			// keeps its current workgroup.
			for (Entity user : query(new Query(USER_DEFNAME).eq(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, entry.getGuid()), creds)) {
				for (IdentityMapping mapping : getIdentityMappingsForService(creds,
						user.getAttributeValueString(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF))) {
					importUser(entry, mapping, user.getAttributeValueString(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF),
							user.getAttributeValueString(EntityManager.USER_WORKGROUP), creds);
				}
			}
		}
	}

	// ----- datastore operations

	private final DatastoreManager datastoreManager = new DatastoreManager();

	public void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws EspException {
		// This and the three methods below only pass their arguments on to DatastoreManager.
		datastoreManager.createDatastore(repositorySpec, databaseSpec, options);
	}

	public void backupDatastore(Attribute[] backupSpec, Attribute[] options) throws EspException {
		datastoreManager.backupDatastore(backupSpec, options);
	}

	public void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
			throws EspException {
		datastoreManager.restoreDatastore(backupSpec, repositorySpec, databaseSpec, options);
	}

	public void moveRepository(Attribute[] repositorySpec, Attribute[] options) throws EspException {
		datastoreManager.moveRepository(repositorySpec, options);
	}

	/** The status of the last datastore operation (see DatastoreStatus). */
	public Attribute[] checkDatastoreOperationStatus() {
		List<Attribute> status = new ArrayList<Attribute>();
		// Each entry of the status becomes one attribute; the casts require its keys and values to
		// be strings.
		for (Map.Entry<Object, Object> e : DatastoreStatus.read().entrySet()) {
			status.add(new Attribute((String) e.getKey(), (String) e.getValue()));
		}
		return status.toArray(new Attribute[status.size()]);
	}

	public void cancelDatastoreOperation() {
		DatastoreStatus.requestCancel();
	}
}
