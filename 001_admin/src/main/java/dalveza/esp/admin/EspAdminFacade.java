/*
 * Carries out the admin operations on a parameter map that holds the credentials and lists of
 * Attribute. Operations on the core service look up its SystemFacade or AdminFacade bean through
 * JNDI, and each lookup first requires a server that is neither stopped nor stopping; any failure
 * becomes an AdminException. Local settings (ports, preferences, logging, server state, autostart)
 * are read and written here through SystemConfigurator, PreferencesManager,
 * ServerLoggingConfigurator and the platform's operations. login stores the login ID it gets in
 * the caller's map, and credentials() reads it back from there, so later bean calls on that map
 * carry it. authenticate logs on and off on a copy of the map. setServerSettings checks every new
 * port for clashes before it applies any setting.
 */
package dalveza.esp.admin;

import dalveza.esp.admin.net.Port;
import dalveza.esp.admin.system.JettyConfigurator;
import dalveza.esp.admin.system.PlatformOperationsFactory;
import dalveza.esp.admin.system.PlatformOperationsIF;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.core.db.persistor.SchemaContents;
import dalveza.esp.core.ejb.AdminFacadeIF;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.ProductImplLookup;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * The admin API under the admin tool's commands and the admin web site. Its parameter map holds
 * username, password and, under the SpecType names, lists of Attribute. Calls of the core
 * service's beans need the server started; the rest is done here, on the local configuration.
 */
public class EspAdminFacade {

	/**
	 * Each constant's name is the parameter-map key of a List of Attribute for that spec; spec()
	 * reads the entry by the constant's toString().
	 */
	public enum SpecType {
		backup, database, repository, options
	}

	/**
	 * setServerSettings parses this with valueOf, so only the exact lower-case texts enabled and
	 * disabled are accepted.
	 */
	public enum AutostartValue {
		enabled, disabled
	}

	/**
	 * loggingLevel lower-cases its text before valueOf, so WARN and Warn are both accepted as
	 * warn.
	 */
	public enum LoggingLevel {
		error, warn, info, debug
	}

	/**
	 * Keys that credentials() reads from the parameter map; the password is hashed before it is
	 * sent.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	/** The password hash the users converted from LDAP get (convertLDAPUsers). */
	public static final String CONVERT_PASSWORD = "esp.user.password";
	/**
	 * The client type recorded on the LoginSession that login sends.
	 */
	static final String CLIENT_TYPE = "AdminTool";
	/**
	 * Milliseconds that waitForRunningState polls before it fails with ERR_SET_STATE, that is 60
	 * seconds.
	 */
	static final long STATE_CHANGE_TIMEOUT = 60000;

	/** Server settings (getServerSettings / setServerSettings) that are not ports. */
	public static final String BACKUP_DIRECTORY = "esp.core.service.backup.directory";
	public static final String MAX_BACKUPS = "esp.core.service.backup.maxBackups";
	public static final String BACKUP_SCHEDULE = "esp.core.service.backup.schedule";
	public static final String LOGGING_LEVEL = "esp.core.service.logging.level";
	public static final String LOGGING_LOCATION = "esp.core.service.logging.location";
	public static final String MAX_BACKUP_LOGS = "esp.core.service.logging.maxBackupLogs";
	/**
	 * The value is the text of a State; setServerSettings refuses any text that State.getState
	 * cannot map.
	 */
	public static final String SERVER_STATE = "esp.core.service.state";
	/**
	 * Read from the platform's operations rather than from the preferences; on Windows this is the
	 * start type of the server's service.
	 */
	public static final String AUTOSTART = "esp.container.autostart";
	public static final String BONJOUR_NAME = "esp.core.bonjour.name";

	// ----- the beans

	private static void requireStarted() throws AdminException {
		// A state text that State.getState cannot map (null) counts as not started, as do Stopped
		// and Stopping; every other state passes.
		State state = State.getState(StateManager.getInstance().getServerState());
		if (state == null || state == State.Stopped || state == State.Stopping) {
			throw new AdminException(AdminException.ERR_SERVER_NOT_STARTED);
		}
	}

	/**
	 * Every bean lookup checks the server state first, so a stopped server gives
	 * ERR_SERVER_NOT_STARTED instead of a naming failure.
	 */
	private static Object lookup(String name) throws AdminException {
		requireStarted();
		try {
			// A new InitialContext is made on each call, and the bean is looked up by its plain
			// name.
			return new InitialContext().lookup(name);
		} catch (NamingException e) {
			throw remote(e);
		}
	}

	private static SystemFacadeRemote systemFacade() throws AdminException {
		return (SystemFacadeRemote) lookup("SystemFacade");
	}

	private static AdminFacadeIF adminFacade() throws AdminException {
		return (AdminFacadeIF) lookup("AdminFacade");
	}

	/** The AdminException of a failed call: ERR_REMOTE_EXCEPTION and the exception, unless it is one. */
	private static AdminException remote(Exception e) {
		// An AdminException passes through unchanged, so a code such as ERR_SERVER_NOT_STARTED,
		// thrown inside a caller's try block, still reaches the caller; any other exception
		// becomes ERR_REMOTE_EXCEPTION with its toString appended.
		return e instanceof AdminException ? (AdminException) e : new AdminException(AdminException.ERR_REMOTE_EXCEPTION + e.toString(), e);
	}

	static String hash(String password) {
		// A null password is hashed as the empty string, so a missing password gives the same
		// credentials as an empty one.
		return SchemaContents.passwordHash(password == null ? "" : password);
	}

	/** The credentials of the parameters: the user name, the password's hash and the login ID. */
	static Credentials credentials(Map<String, Object> parameters) {
		Credentials creds = new Credentials();
		creds.setValueForKey("credentials.esp.user.name", (String) parameters.get(USERNAME));
		creds.setValueForKey("credentials.esp.password", hash((String) parameters.get(PASSWORD)));
		// The login ID is null until login has stored one in this same map.
		creds.setValueForKey("credentials.esp.loginID", (String) parameters.get("loginID"));
		return creds;
	}

	/** Logs on (as the local administrator, when it is one); the login ID goes into the parameters. */
	public void login(Map<String, Object> parameters, boolean requiresAdmin) throws AdminException {
		LoginSession client = new LoginSession();
		// The session names this machine as LOCALHOST for both its IP and its UUID, with the
		// client type AdminTool.
		client.setMachineIP(SystemManager.LOCALHOST);
		client.setMachineUUID(SystemManager.LOCALHOST);
		client.setClientType(CLIENT_TYPE);
		try {
			// The returned login ID is stored in the caller's map, so later credentials() from
			// that map carry it and logout can end the login.
			parameters.put("loginID", systemFacade().login(credentials(parameters), client, requiresAdmin));
		} catch (InvalidCredentialsException e) {
			// The specific exceptions are caught before Exception, each mapped to its own code;
			// the last catch also receives the AdminException of a failed lookup, which remote()
			// passes through.
			throw new AdminException(AdminException.ERR_INVALID_CREDENTIALS, e);
		} catch (InsufficientPrivilegesException e) {
			throw new AdminException(AdminException.ERR_INSUFFICIENT_PRIVS, e);
		} catch (PersistenceException e) {
			throw new AdminException(AdminException.ERR_DB_EXCEPTION, e);
		} catch (Exception e) {
			throw remote(e);
		}
	}

	/** Ends the login of the parameters, if there is one. */
	public void logout(Map<String, Object> parameters) {
		// Without a login ID nothing is sent; a failed logout is only printed, and the ID is
		// removed in both cases, so logout never throws.
		if (parameters.get("loginID") != null) {
			try {
				systemFacade().logout(credentials(parameters));
			} catch (Exception e) {
				System.err.println("Logout failed: " + e.getMessage());
			}
			parameters.remove("loginID");
		}
	}

	/** Checks that the parameters are the administrator's, by logging on and off. */
	private void authenticate(Map<String, Object> parameters) throws AdminException {
		// Works on a copy, so the login ID this check creates never enters the caller's map and
		// the caller's own loginID, if any, is kept.
		Map<String, Object> own = new HashMap<String, Object>(parameters);
		// With requiresAdmin true a user without administrator rights fails here with
		// ERR_INSUFFICIENT_PRIVS, before the operation starts.
		login(own, true);
		logout(own);
	}

	private static Attribute[] spec(Map<String, Object> parameters, SpecType type) {
		@SuppressWarnings("unchecked")
		List<Attribute> list = (List<Attribute>) parameters.get(type.toString());
		// A missing entry gives null, not an empty array; callers that require the spec test for
		// null.
		return list == null ? null : list.toArray(new Attribute[list.size()]);
	}

	public LoginSession[] getLogins(Map<String, Object> parameters) throws AdminException {
		try {
			return systemFacade().getLoginSessions(credentials(parameters), null);
		} catch (Exception e) {
			throw remote(e);
		}
	}

	public void forceLogouts(Map<String, Object> parameters, Set<String> loginSessions) throws AdminException {
		try {
			// loginSessions must not be null; its IDs are sent as an array.
			systemFacade().forceLogouts(credentials(parameters), loginSessions.toArray(new String[loginSessions.size()]));
		} catch (Exception e) {
			throw remote(e);
		}
	}

	public Attribute[] getServerInfo(Map<String, Object> parameters) throws AdminException {
		try {
			// The result is copied into a list and returned as an Attribute array; an element that
			// is no Attribute would raise ArrayStoreException, reported as ERR_REMOTE_EXCEPTION.
			List<?> info = new ArrayList<Object>(systemFacade().getServerInfo(credentials(parameters)));
			return info.toArray(new Attribute[info.size()]);
		} catch (Exception e) {
			throw remote(e);
		}
	}

	// ----- datastore

	/**
	 * Replaces the datastore with a new one (the user confirmed it); its administrator then gets
	 * the password of the parameters.
	 */
	public void createDatastore(Map<String, Object> parameters) throws AdminException {
		Attribute[] options = spec(parameters, SpecType.options);
		// The overwrite option is added only when the options lack it, so a value the caller gave,
		// even false, is kept; e.g. options [a] become [a, esp.option.backup.overwrite=true].
		if (Attribute.find(options, "esp.option.backup.overwrite") == null) {
			List<Attribute> withOverwrite = new ArrayList<Attribute>();
			if (options != null) {
				withOverwrite.addAll(Arrays.asList(options));
			}
			withOverwrite.add(new Attribute("esp.option.backup.overwrite", "true"));
			options = withOverwrite.toArray(new Attribute[withOverwrite.size()]);
		}
		try {
			// The repository and database specs are passed as found, null when their entry is
			// missing.
			adminFacade().createDatastore(spec(parameters, SpecType.repository), spec(parameters, SpecType.database), options);
			Credentials administrator = new Credentials();
			// The change is made as ADMINISTRATOR, presenting the hash of an empty password as the
			// current one and setting the hash of the parameters' password (an empty one when it
			// is null).
			administrator.setValueForKey("credentials.esp.user.name", SchemaContents.ADMINISTRATOR);
			administrator.setValueForKey("credentials.esp.password", hash(""));
			systemFacade().changePassword(administrator, hash((String) parameters.get(PASSWORD)));
		} catch (Exception e) {
			throw remote(e);
		}
	}

	public void backupDatastore(Map<String, Object> parameters) throws AdminException {
		// Administrator rights are checked first; a failure stops here, before any backup call.
		authenticate(parameters);
		try {
			adminFacade().backupDatastore(spec(parameters, SpecType.backup), spec(parameters, SpecType.options));
		} catch (Exception e) {
			throw remote(e);
		}
	}

	public void restoreDatastore(Map<String, Object> parameters) throws AdminException {
		authenticate(parameters);
		Attribute[] backup = spec(parameters, SpecType.backup);
		// Restore requires a backup spec; repository, database and options may each be null.
		if (backup == null) {
			throw new AdminException(AdminException.ERR_NO_BACKUP_SPEC);
		}
		try {
			adminFacade().restoreDatastore(backup, spec(parameters, SpecType.repository), spec(parameters, SpecType.database),
					spec(parameters, SpecType.options));
		} catch (Exception e) {
			throw remote(e);
		}
	}

	public void moveRepository(Map<String, Object> parameters) throws AdminException {
		authenticate(parameters);
		Attribute[] repository = spec(parameters, SpecType.repository);
		// Moving requires a repository spec; the options may be null.
		if (repository == null) {
			throw new AdminException(AdminException.ERR_NO_REPO_SPEC);
		}
		try {
			adminFacade().moveRepository(repository, spec(parameters, SpecType.options));
		} catch (Exception e) {
			throw remote(e);
		}
	}

	public Map<String, String> checkDatastoreOperationStatus(Map<String, Object> parameters) throws AdminException {
		authenticate(parameters);
		Map<String, String> status = new HashMap<String, String>();
		try {
			// Each returned attribute becomes a name-to-value entry; a later attribute with the
			// same name replaces an earlier one.
			for (Attribute a : adminFacade().checkDatastoreOperationStatus()) {
				status.put(a.getName(), a.getValue());
			}
		} catch (Exception e) {
			throw remote(e);
		}
		return status;
	}

	public void cancelDatastoreOperation(Map<String, Object> parameters) throws AdminException {
		authenticate(parameters);
		try {
			adminFacade().cancelDatastoreOperation();
		} catch (Exception e) {
			throw remote(e);
		}
	}

	/** Makes the database the parameters' database spec names the datastore's database. */
	public void configureExternalDb(Map<String, Object> parameters) throws AdminException {
		Attribute[] database = spec(parameters, SpecType.database);
		// An empty array is refused as well as a missing one; this runs locally and needs no
		// started server.
		if (database == null || database.length == 0) {
			throw new AdminException(AdminException.ERR_NO_DB_SPEC);
		}
		SystemConfigurator.configureExternalDb(database, spec(parameters, SpecType.options));
	}

	// ----- directory services

	/** Makes the users imported from LDAP local users, with the password of {@link #CONVERT_PASSWORD}. */
	public void convertLDAPUsers(Map<String, Object> parameters) throws AdminException {
		// Read from the parameter map under the key whose text is CONVERT_PASSWORD; it is hashed
		// before it is sent.
		String password = (String) parameters.get(CONVERT_PASSWORD);
		if (password == null) {
			throw new AdminException("The password of the converted users (" + CONVERT_PASSWORD + ") is missing.");
		}
		try {
			adminFacade().convertLDAPUsers(hash(password), credentials(parameters));
		} catch (Exception e) {
			throw remote(e);
		}
	}

	/** Synchronizes the users of every identity mapping of every directory service. */
	public void directoryServiceUpdate(Map<String, Object> parameters) throws AdminException {
		try {
			SystemFacadeRemote system = systemFacade();
			Credentials creds = credentials(parameters);
			// For each service all of its mappings' GUIDs are synchronized in one call; a service
			// without mappings sends an empty array, and the first failure ends the loop for the
			// services after it.
			for (IdentityServiceDescription service : system.getIdentityServiceDescription(creds)) {
				List<String> uuids = new ArrayList<String>();
				for (IdentityMapping mapping : system.getIdentityMappingsForService(creds, service.getGuid())) {
					uuids.add(mapping.getGuid());
				}
				system.synchronizeIdentityMappings(creds, uuids.toArray(new String[uuids.size()]), null);
			}
		} catch (Exception e) {
			throw remote(e);
		}
	}

	// ----- jobs and licences

	/** Runs the Quartz job of that class once, and waits for its end. */
	public void executeJob(Map<String, Object> parameters, String jobClassName) throws AdminException {
		authenticate(parameters);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Job> jobClass = (Class<? extends Job>) Class.forName(jobClassName);
			Properties properties = new Properties();
			// An in-memory scheduler with one worker thread, so the single job runs alone and
			// nothing is kept after shutdown.
			properties.setProperty("org.quartz.scheduler.instanceName", "EspAdminJobs");
			properties.setProperty("org.quartz.threadPool.threadCount", "1");
			properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
			Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
			// A one-element array lets the anonymous listener hand back the job's exception, which
			// stays null when the job succeeds.
			final JobExecutionException[] failure = new JobExecutionException[1];
			scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
				public String getName() {
					return "EspAdminJob";
				}

				@Override
				public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
					// Quartz calls this after the job ends, with the exception the job threw or
					// null.
					failure[0] = e;
				}
			});
			JobDetail job = JobBuilder.newJob(jobClass).build();
			// A trigger with no repeat fires once, as soon as the scheduler starts.
			Trigger once = TriggerBuilder.newTrigger().startNow().build();
			scheduler.scheduleJob(job, once);
			scheduler.start();
			// After its one firing the job has no trigger left and, not being durable, is removed
			// from the store, so polling every 50 ms waits for its end.
			while (scheduler.checkExists(job.getKey())) {
				Thread.sleep(50);
			}
			// shutdown(true) waits for running jobs to complete; the failure is checked only
			// afterwards, so the scheduler is shut down in both cases.
			scheduler.shutdown(true);
			if (failure[0] != null) {
				throw new AdminException(failure[0].getMessage(), failure[0]);
			}
		} catch (ClassNotFoundException e) {
			throw new AdminException("No job class " + jobClassName + ".", e);
		} catch (Exception e) {
			throw remote(e);
		}
	}

	public void addSerialNumber(Map<String, Object> parameters, String serialNumber) throws AdminException {
		try {
			// Goes to the licence manager directly, with no login; a SerialNumberException keeps
			// its message.
			ProductImplLookup.getLicenseManagerIF().addSerialNumber(serialNumber);
		} catch (SerialNumberException e) {
			throw new AdminException(e.getMessage(), e);
		}
	}

	public void deleteSerialNumber(Map<String, Object> parameters, String serialNumber) throws AdminException {
		try {
			ProductImplLookup.getLicenseManagerIF().deleteSerialNumber(serialNumber);
		} catch (SerialNumberException e) {
			throw new AdminException(e.getMessage(), e);
		}
	}

	// ----- local settings

	/** Refuses when a port of the core server (JBoss) is taken. */
	public void assertJBossPortsAvailable() throws AdminException {
		// Checks each JBoss port type in order and stops at the first taken port, naming the port
		// and its property.
		for (PortType type : PortType.jbossPortTypes) {
			int port = SystemConfigurator.getPort(type);
			if (!Port.isAvailable(port)) {
				throw new AdminException(AdminException.ERR_PORT_NUMBER_IN_USE + ": " + port + " (" + PortType.propertyForValue(type) + ")");
			}
		}
	}

	/** The server settings, by key (see the constants and the esp.port.* properties). */
	public Map<String, Object> getServerSettings(Map<String, Object> parameters) throws AdminException {
		Map<String, Object> settings = new HashMap<String, Object>();
		PreferencesManager preferences = new PreferencesManager();
		for (PortType type : PortType.values()) {
			// Each PortType adds its property name and port as decimal text; a port missing from
			// the preferences makes getPort throw ERR_NULL_PORT and fails the whole call.
			settings.put(PortType.propertyForValue(type), Integer.toString(SystemConfigurator.getPort(type)));
		}
		for (String key : new String[] { BACKUP_DIRECTORY, MAX_BACKUPS, BACKUP_SCHEDULE, BONJOUR_NAME }) {
			// These four are read as they are stored in the default preferences.
			settings.put(key, preferences.getDefaultPreference(key));
		}
		settings.put(LOGGING_LEVEL, ServerLoggingConfigurator.getLoggingLevel());
		settings.put(LOGGING_LOCATION, ServerLoggingConfigurator.getLogDirectory());
		settings.put(MAX_BACKUP_LOGS, Integer.toString(ServerLoggingConfigurator.getMaxBackupLogs()));
		settings.put(SERVER_STATE, StateManager.getInstance().getServerState());
		try {
			// An IOException of the platform call becomes ERR_GET_AUTOSTART.
			settings.put(AUTOSTART, platform().getAutostart());
		} catch (IOException e) {
			throw new AdminException(AdminException.ERR_GET_AUTOSTART, e);
		}
		return settings;
	}

	/** Changes the server settings the map names (see getServerSettings). */
	public void setServerSettings(Map<String, Object> parameters, Map<?, ?> settings) throws AdminException {
		// All port entries are gathered and checked together before any setting is written, so a
		// clash such as two ports set to 8080 refuses the whole map with nothing changed.
		Map<String, String> ports = new HashMap<String, String>();
		for (Map.Entry<?, ?> e : settings.entrySet()) {
			if (((String) e.getKey()).startsWith("esp.port.")) {
				ports.put((String) e.getKey(), (String) e.getValue());
			}
		}
		assertNewPortsHaveNoDuplicates(ports);
		// The other settings are then applied one by one in the map's order, so a later invalid
		// value leaves earlier ones applied; a key that matches no branch is ignored.
		for (Map.Entry<?, ?> e : settings.entrySet()) {
			String key = (String) e.getKey(), value = (String) e.getValue();
			if (key.startsWith("esp.port.")) {
				// The private overload with restart true is used here, so a new port of the admin
				// web site is applied through the platform, which restarts the admin server.
				setPort(parameters, PortType.valueForProperty(key), port(value), true);
			} else if (key.equals(BACKUP_DIRECTORY)) {
				// Each backup setting is stored in the preferences first, then also handed to
				// AdminFacade when the server runs.
				new PreferencesManager().addDefaultPreference(key, value);
				whenStarted(new BeanCall() {
					void call(AdminFacadeIF facade, String v) throws Exception {
						facade.setBackupDirectory(v);
					}
				}, value);
			} else if (key.equals(MAX_BACKUPS)) {
				// The value must parse to a positive int; e.g. " 5 " is stored as "5", while "0"
				// or "x" gives ERR_INVALID_MAX_BACKUPS.
				int max = positive(value, AdminException.ERR_INVALID_MAX_BACKUPS);
				new PreferencesManager().addDefaultPreference(key, Integer.toString(max));
				whenStarted(new BeanCall() {
					void call(AdminFacadeIF facade, String v) throws Exception {
						facade.setMaxBackups(Integer.parseInt(v));
					}
				}, Integer.toString(max));
			} else if (key.equals(BACKUP_SCHEDULE)) {
				new PreferencesManager().addDefaultPreference(key, value);
				whenStarted(new BeanCall() {
					void call(AdminFacadeIF facade, String v) throws Exception {
						facade.setBackupSchedule(v);
					}
				}, value);
			} else if (key.equals(LOGGING_LEVEL)) {
				setLoggingLevel(parameters, loggingLevel(value));
			} else if (key.equals(LOGGING_LOCATION)) {
				setLogDirectory(parameters, value);
			} else if (key.equals(MAX_BACKUP_LOGS)) {
				setMaxBackupLogs(parameters, positive(value, AdminException.ERR_INVALID_MAX_BACKUP_LOGS));
			} else if (key.equals(SERVER_STATE)) {
				State state = State.getState(value);
				if (state == null) {
					throw new AdminException(AdminException.ERR_INVALID_SERVER_STATE);
				}
				setServerState(parameters, state);
			} else if (key.equals(AUTOSTART)) {
				try {
					// valueOf is case-sensitive, so "Enabled" is refused with
					// ERR_INVALID_AUTOSTART.
					setAutostart(parameters, AutostartValue.valueOf(value));
				} catch (IllegalArgumentException ex) {
					throw new AdminException(AdminException.ERR_INVALID_AUTOSTART);
				}
			} else if (key.equals(BONJOUR_NAME)) {
				setServerName(parameters, value);
			}
		}
	}

	/**
	 * One AdminFacade call for a backup setting, given its value as text.
	 */
	private abstract static class BeanCall {
		abstract void call(AdminFacadeIF facade, String value) throws Exception;
	}

	/** Hands a backup setting to AdminFacade (which logs it) while the server runs. */
	private static void whenStarted(BeanCall call, String value) throws AdminException {
		try {
			// A server that isn't started only skips the call; the preference written before it
			// stays.
			requireStarted();
		} catch (AdminException notStarted) {
			return;
		}
		try {
			// A failed lookup or call comes back as an AdminException through remote().
			call.call(adminFacade(), value);
		} catch (Exception e) {
			throw remote(e);
		}
	}

	private static int port(String value) throws AdminException {
		try {
			// Trims and parses; a number that Port.isLegal refuses and a text that is no number
			// both end at ERR_INVALID_PORT.
			int port = Integer.parseInt(value.trim());
			if (Port.isLegal(port)) {
				return port;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new AdminException(AdminException.ERR_INVALID_PORT);
	}

	private static int positive(String value, String error) throws AdminException {
		try {
			// E.g. "3" gives 3, while "0", "-1" or "" give the error passed in.
			int i = Integer.parseInt(value.trim());
			if (i > 0) {
				return i;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new AdminException(error);
	}

	private static LoggingLevel loggingLevel(String value) throws AdminException {
		try {
			return LoggingLevel.valueOf(value.toLowerCase());
		} catch (IllegalArgumentException e) {
			throw new AdminException(AdminException.ERR_INVALID_LOG_LEVEL);
		}
	}

	/** Refuses new port values that equal each other or a port that keeps its value. */
	public void assertNewPortsHaveNoDuplicates(Map<String, String> newValues) throws AdminException {
		Map<Integer, String> taken = new HashMap<Integer, String>();
		for (PortType type : PortType.values()) {
			String property = PortType.propertyForValue(type);
			int port = newValues.containsKey(property) ? port(newValues.get(property)) : SystemConfigurator.getPort(type);
			// The final value of every port type (the new one if given, else the current one) goes
			// into a map by number; put returns the property already holding that number, e.g. a
			// new admin web site port equal to the unchanged JNP port names both.
			String other = taken.put(port, property);
			if (other != null) {
				throw new AdminException("The port " + port + " is given to both " + other + " and " + property + ".");
			}
		}
	}

	/** Sets a port (the admin web site's only in its jetty.xml; setServerSettings also restarts it). */
	public void setPort(Map<String, Object> parameters, PortType type, int port) throws AdminException {
		// The public overload writes the admin web site's port into jetty.xml only, without
		// restarting the admin server.
		setPort(parameters, type, port, false);
	}

	private void setPort(Map<String, Object> parameters, PortType type, int port, boolean restartAdminServer) throws AdminException {
		// Legality is checked first; an unchanged value then returns before the availability test,
		// so keeping a port that its present owner already holds does not fail.
		if (!Port.isLegal(port)) {
			throw new AdminException(AdminException.ERR_INVALID_PORT);
		}
		if (port == SystemConfigurator.getPort(type)) {
			return;
		}
		if (!Port.isAvailable(port)) {
			throw new AdminException(AdminException.ERR_PORT_NUMBER_IN_USE);
		}
		// Ports other than the admin web site's go to the preferences; the admin web site's lives
		// in jetty.xml, written alone or, with restart, by the platform's setAdminServerPort.
		if (type != PortType.esp_admin_web_app_port) {
			new PreferencesManager().addDefaultPreference(PortType.propertyForValue(type), Integer.toString(port));
		} else if (!restartAdminServer) {
			JettyConfigurator.setHttpPort(port);
		} else {
			try {
				platform().setAdminServerPort(port);
			} catch (Exception e) {
				throw new AdminException(e.getMessage(), e);
			}
		}
	}

	private static PlatformOperationsIF platform() {
		// A new PlatformOperationsIF from the factory on each call.
		return PlatformOperationsFactory.makeOperations();
	}

	/**
	 * Starts or stops the core server (through the platform) and sets its access state; waits until
	 * the server is in the running state asked for.
	 */
	public void setServerState(Map<String, Object> parameters, State state) throws AdminException {
		// Only Started, Standby and Stopped can be asked for.
		if (state != State.Started && state != State.Standby && state != State.Stopped) {
			throw new AdminException(AdminException.ERR_INVALID_SERVER_STATE);
		}
		try {
			// Compares the state text; any text other than Stopped's, e.g. Stopping, counts as
			// running, so no start is made.
			boolean stopped = State.Stopped.toString().equals(StateManager.getInstance().getServerState());
			if (state == State.Stopped) {
				if (!stopped) {
					platform().stopServer();
					waitForRunningState(State.Stopped);
				}
				return;
			}
			// The access state is set before the start, so the server comes up already in standby
			// or normal access; for a running server only the access state changes.
			StateManager.getInstance().setServerAccessState(state == State.Standby ? StateManager.STANDBY : StateManager.NORMAL);
			if (stopped) {
				platform().startServer();
				waitForRunningState(state);
			}
		} catch (IOException e) {
			throw new AdminException(AdminException.ERR_SET_STATE + " " + e.getMessage(), e);
		}
	}

	private static void waitForRunningState(State state) throws AdminException {
		long end = System.currentTimeMillis() + STATE_CHANGE_TIMEOUT;
		// Polls every 100 ms until the state text matches; with the 60000 ms timeout that is about
		// 600 polls before ERR_SET_STATE.
		while (!state.toString().equals(StateManager.getInstance().getServerState())) {
			if (System.currentTimeMillis() > end) {
				throw new AdminException(AdminException.ERR_SET_STATE);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AdminException(e);
			}
		}
	}

	public void setAutostart(Map<String, Object> parameters, AutostartValue value) throws AdminException {
		try {
			platform().setAutostart(value);
		} catch (IOException e) {
			throw new AdminException(e.getMessage(), e);
		}
	}

	/** The server's Bonjour name: non-null and less than 64 bytes long. */
	public void setServerName(Map<String, Object> parameters, String name) throws AdminException {
		try {
			// UTF-8 bytes are counted, not characters: 63 bytes pass and 64 fail, e.g. 32 two-byte
			// characters are refused.
			if (name == null || name.getBytes("UTF-8").length >= 64) {
				throw new AdminException(AdminException.ERR_BONJOUR_NAME);
			}
		} catch (UnsupportedEncodingException e) {
			throw new AdminException(e);
		}
		// The name is only stored in the default preferences here.
		new PreferencesManager().addDefaultPreference(BONJOUR_NAME, name);
	}

	public void setLogDirectory(Map<String, Object> parameters, String directory) throws AdminException {
		ServerLoggingConfigurator.setLogDirectory(directory);
	}

	public void setLoggingLevel(Map<String, Object> parameters, LoggingLevel level) throws AdminException {
		ServerLoggingConfigurator.setLoggingLevel(level);
	}

	public void setMaxBackupLogs(Map<String, Object> parameters, int maxBackupLogs) throws AdminException {
		ServerLoggingConfigurator.setMaxBackupLogs(maxBackupLogs);
	}

	static final int TAIL_LINES = 200;

	/** The admin log's last {@value #TAIL_LINES} lines. */
	public String getAdminLogTail(Map<String, Object> parameters) throws AdminException {
		// Splits on \n and keeps at most the last 200 pieces, dropping the empty ones, so the
		// result can have fewer than 200 lines; a \r before a \n stays on its line.
		String[] lines = ServerLoggingConfigurator.getAdminLog().split("\n");
		StringBuilder tail = new StringBuilder();
		for (int i = Math.max(0, lines.length - TAIL_LINES); i < lines.length; i++) {
			if (lines[i].length() > 0) {
				tail.append(lines[i]).append('\n');
			}
		}
		return tail.toString();
	}
}
