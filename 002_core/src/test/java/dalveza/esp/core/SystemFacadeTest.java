/*
 * Tests the system facade's login sessions, seats, authentication identities, change log, events
 * and reports, along with the admin facade's seat and log reapers and backup settings. Each test
 * starts from a fresh datastore and looks up the beans by name. A login ID returned by login is
 * used as a credential under the credentials.esp.loginID key, next to the user name. Several tests
 * check that a refused or failing call leaves no session, seat or change behind.
 */
package dalveza.esp.core;

import static dalveza.esp.core.CoreTestSupport.admin;
import static dalveza.esp.core.CoreTestSupport.creds;
import static dalveza.esp.core.CoreTestSupport.lookup;

import dalveza.esp.core.db.persistor.SchemaContents;
import dalveza.esp.core.ejb.AdminFacadeIF;
import dalveza.esp.core.ejb.EntityFacadeIF;
import dalveza.esp.core.ejb.SystemFacadeIF;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.scheduler.LogReaperJob;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.log.FileLogging;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import junit.framework.TestCase;

/** SystemFacade's jobs and AdminFacade's housekeeping, through the beans. */
public class SystemFacadeTest extends TestCase {
	private SystemFacadeIF system;
	private EntityFacadeIF entities;

	protected void setUp() throws Exception {
		CoreTestSupport.freshDatastore();
		system = lookup("SystemFacade");
		entities = lookup("EntityFacade");
	}

	private static LoginSession client(String ip, String machine, String clientType) {
		LoginSession s = new LoginSession();
		s.setMachineIP(ip);
		s.setMachineUUID(machine);
		s.setClientType(clientType);
		return s;
	}

	/**
	 * Creates the esp.user entity and its authentication identity in separate calls; the identity
	 * holds the hash of the password, not the password.
	 */
	private void addUser(String name, String password) throws Exception {
		Entity user = new Entity("esp.user");
		user.addAttribute(new Attribute("esp.user.shortname", name));
		entities.addEntities(Arrays.asList(user), admin());
		system.addAuthIdentities(admin(), new AuthenticationIdentity[] { new AuthenticationIdentity(name, SchemaContents.passwordHash(password)) });
	}

	public void testLocalAdministratorLoginAndLogout() throws Exception {
		// The login ID returned here takes the place of the password in byLogin below.
		String loginID = system.login(admin(), client("127.0.0.1", "m1", "WebAdmin"), true);
		Credentials byLogin = new Credentials();
		byLogin.setValueForKey("credentials.esp.user.name", "administrator");
		byLogin.setValueForKey("credentials.esp.loginID", loginID);
		LoginSession[] sessions = system.getLoginSessions(byLogin, null);
		assertEquals(1, sessions.length);
		assertEquals(loginID, sessions[0].getSessionUUID());
		assertEquals("administrator", sessions[0].getUserShortName());
		// Login time is kept as a GMT timestamp string in this pattern; the check allows up to one
		// minute between it and the test clock.
		SimpleDateFormat usersPage = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		usersPage.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertTrue(Math.abs(System.currentTimeMillis() - usersPage.parse(sessions[0].getLoginTime()).getTime()) < 60000);
		// A local administrator login takes no seat.
		assertEquals(Integer.valueOf(0), system.seatCount(admin()));
		// Each forged pair must be refused: a login ID that does not exist, and a real login ID
		// shown under another user's name.
		for (String[] forged : new String[][] { { "administrator", "no-such-login" }, { "jane", loginID } }) {
			Credentials c = new Credentials();
			c.setValueForKey("credentials.esp.user.name", forged[0]);
			c.setValueForKey("credentials.esp.loginID", forged[1]);
			try {
				system.getLoginSessions(c, null);
				fail("a login ID that is not the user's own login session");
			} catch (InvalidCredentialsException expected) {
			}
		}

		// Logging out removes the session, after which the ID fails with
		// InvalidCredentialsException even on an unrelated call such as generateReport.
		system.logout(byLogin);
		assertEquals(0, system.getLoginSessions(admin(), null).length);
		try {
			system.generateReport(byLogin, new ReportConfiguration("r", null, 0, Long.MAX_VALUE));
			fail("a login ID that logged out no longer works");
		} catch (InvalidCredentialsException expected) {
		}
	}

	/**
	 * With the right password, jane is refused an administrator login for lack of privileges, and
	 * a wrong password is refused as invalid credentials. Client logins then fail the licence
	 * check for both jane and the administrator, and afterwards no seat and no session remain, so
	 * each failed login is undone in full.
	 */
	public void testLoginRefusals() throws Exception {
		addUser("jane", "secret");
		try {
			system.login(creds("jane", "secret"), client("127.0.0.1", "m1", "WebAdmin"), true);
			fail("jane is no administrator");
		} catch (InsufficientPrivilegesException expected) {
		}
		try {
			system.login(creds("jane", "wrong"), client("10.0.0.7", "m2", "Client"));
			fail("wrong password");
		} catch (InvalidCredentialsException expected) {
		}
		for (Credentials c : new Credentials[] { creds("jane", "secret"), admin() }) {
			try {
				system.login(c, client("10.0.0.7", "m2", "Client"));
				fail("the licence stand-in licenses nothing");
			} catch (LicenseCountExceededException expected) {
				assertEquals("Main product is not licensed", expected.getMessage());
			}
		}
		assertEquals("seat given back", Integer.valueOf(0), system.seatCount(admin()));
		assertEquals("session rolled back", 0, system.getLoginSessions(admin(), null).length);
	}

	/**
	 * Sessions are stored directly as entities, then reapSeats recounts seats from them: a1 and a2
	 * share machine m1 and the Client type, so they hold one seat, b holds another, and the core
	 * and local WebAdmin sessions hold none, giving 2.
	 */
	public void testSessionsSeatsAndForcedLogouts() throws Exception {
		LoginSession a1 = client("10.0.0.1", "m1", "Client"), a2 = client("10.0.0.1", "m1", "Client");
		LoginSession b = client("10.0.0.2", "m2", "Client"), core = client("10.0.0.3", "m3", SystemManager.CLIENT_TYPE_CORE);
		LoginSession local = client("127.0.0.1", "m0", "WebAdmin");
		local.setUserShortName("administrator");
		entities.addEntities(Arrays.asList(a1, a2, b, core, local), admin());
		AdminFacadeIF adminFacade = lookup("AdminFacade");
		adminFacade.reapSeats();
		assertEquals("one main seat per machine and client type", Integer.valueOf(2), system.seatCount(admin()));

		Attribute[] onM1 = { new Attribute(LoginSession.MACHINE_UUID, "m1") };
		assertEquals(2, system.getLoginSessions(admin(), onM1).length);
		assertEquals(5, system.getLoginSessions(admin(), null).length);

		// Forcing a1 out keeps the m1 seat because a2 is still there; removing a2 as well frees
		// that seat, leaving only b's.
		system.forceLogouts(admin(), new String[] { a1.getGuid() });
		assertEquals("m1 still has a session", Integer.valueOf(2), system.seatCount(admin()));
		system.forceLogouts(admin(), new String[] { a2.getGuid(), local.getGuid() });
		assertEquals(Integer.valueOf(1), system.seatCount(admin()));
		assertEquals(0, system.getLoginSessions(admin(), onM1).length);
	}

	/**
	 * Three identities: the administrator's plus the two added. checkUserName ignores case and
	 * returns the stored spelling, or null for an unknown name.
	 */
	public void testIdentitiesAndPasswords() throws Exception {
		addUser("Jane", "secret");
		addUser("joe", "pw");
		assertEquals(3, system.getAuthIdentities(admin()).length);
		assertEquals("Jane", system.checkUserName(creds("JANE", null)));
		assertNull(system.checkUserName(creds("nobody", null)));

		// QueryTerm x names no stored entities, so a sign-in that is accepted returns 0 and one
		// that is refused throws; that makes the count a password check.
		system.updateAuthIdentities(admin(), new AuthenticationIdentity[] { new AuthenticationIdentity("joe", SchemaContents.passwordHash("new")) });
		assertEquals(Long.valueOf(0), entities.queryForCount(creds("joe", "new"), new QueryTerm("x"), null));

		// changePassword acts on the caller's own identity, signed in with the old password; after
		// it, only the new password is accepted.
		system.changePassword(creds("jane", "secret"), SchemaContents.passwordHash("changed"));
		assertEquals(Long.valueOf(0), entities.queryForCount(creds("Jane", "changed"), new QueryTerm("x"), null));
		try {
			entities.queryForCount(creds("Jane", "secret"), new QueryTerm("x"), null);
			fail("the old password no longer works");
		} catch (InvalidCredentialsException expected) {
		}

		// Deleting by name alone removes joe's identity, leaving two.
		system.deleteAuthIdentities(admin(), new AuthenticationIdentity[] { new AuthenticationIdentity("joe", null) });
		assertEquals(2, system.getAuthIdentities(admin()).length);
	}

	/**
	 * Adding two entities and deleting one gives three changes, with the delete last. The sleep
	 * makes the delete strictly later than between, so the since filter's first result is the
	 * delete of a, and the before filter removes the two adds, leaving one.
	 */
	public void testChanges() throws Exception {
		Entity a = new Entity("font.font"), b = new Entity("font.set");
		entities.addEntities(Arrays.asList(a, b), admin());
		long between = System.currentTimeMillis();
		Thread.sleep(5);
		entities.deleteEntities(Arrays.asList(a), admin());

		Change[] all = system.getChanges(null, admin());
		assertEquals(3, all.length);
		assertEquals(Change.DELETE, all[2].getType());
		Attribute[] fonts = { new Attribute(SystemManager.CHANGES_DEFNAME, "font.font") };
		assertEquals(2, system.getChanges(fonts, admin()).length);
		Attribute[] later = { new Attribute(SystemManager.CHANGES_SINCE, Long.toString(between)) };
		assertEquals(a.getGuid(), system.getChanges(later, admin())[0].getEntityGuid());

		system.deleteChanges(new Attribute[] { new Attribute(SystemManager.CHANGES_BEFORE, Long.toString(between)) }, admin());
		assertEquals(1, system.getChanges(null, admin()).length);
	}

	/**
	 * Events carry client times, and passing the client's clock lets the server shift each time
	 * onto its own clock, as the loop checks. After the shift, the first event falls in the report
	 * window, and the second is older than MAX_EVENT_AGE, so reapLogs removes it and leaves two.
	 */
	public void testEventsReportsAndLogReaper() throws Exception {
		String loginID = system.login(admin(), client("127.0.0.1", "m1", "WebAdmin"));
		Credentials byLogin = admin();
		byLogin.setValueForKey("credentials.esp.loginID", loginID);
		long now = System.currentTimeMillis();
		// Worked case: with the client clock one hour behind, an event at clientClock - 1000 is
		// stored near now - 1000, inside the now ± 10000 report window.
		long clientClock = now - 3600000;
		system.addEvents(admin(), new Event[] { new Event("font.activated", clientClock - 1000, "jane"),
				new Event("font.activated", clientClock - LogReaperJob.MAX_EVENT_AGE - 60000, "jane"),
				new Event("user.logon", clientClock, "joe") }, clientClock);
		Entity[] stored = entities.queryForEntities(admin(), new QueryTerm(Event.DEFNAME), null, null);
		assertEquals(3, stored.length);
		for (Entity e : stored) {
			assertTrue("moved to the server's clock", new Event(e).getTime() > now - LogReaperJob.MAX_EVENT_AGE - 120000);
		}

		Entity report = system.generateReport(byLogin, new ReportConfiguration("activations", "font.activated", now - 10000, now + 10000));
		assertEquals("1", report.getAttributeValueString("esp.report.count"));

		((AdminFacadeIF) lookup("AdminFacade")).reapLogs();
		assertEquals(2, entities.queryForEntities(admin(), new QueryTerm(Event.DEFNAME), null, null).length);

		// With no client clock, the event keeps the time given, now; regenerateReport recounts the
		// named report, and the stored report entity then reads 2.
		system.addEvents(admin(), new Event[] { new Event("font.activated", now, "joe") }, null);
		system.regenerateReport(byLogin, "activations");
		Entity[] reports = entities.queryForEntities(admin(), new QueryTerm("esp.report"), null, null);
		assertEquals("2", reports[0].getAttributeValueString("esp.report.count"));
	}

	/**
	 * getServerInfo returns name/value attributes, gathered into a map to check domain and product
	 * versions. cleanDatabase removes the pending font prepared just before, while the collection
	 * returned earlier still holds it.
	 */
	public void testServerInfoAndCleanDatabase() throws Exception {
		Map<String, String> info = new HashMap<String, String>();
		for (Object o : system.getServerInfo(null)) {
			info.put(((Attribute) o).getName(), ((Attribute) o).getValue());
		}
		assertEquals("2.1", info.get("esp.core domain version"));
		assertEquals("2.1", info.get("font.domain.version"));
		assertNotNull(info.get("version.build"));
		assertEquals("1.0-SNAPSHOT", info.get("version.product.esp"));

		Collection<?> pending = entities.prepareToAddAssets(Arrays.asList(new Entity("font.font")), admin());
		system.cleanDatabase(admin());
		assertEquals(0, entities.queryForEntities(admin(), new QueryTerm("font.font"), null, null).length);
		assertEquals(1, pending.size());
	}

	/**
	 * Each setter writes a line to the admin log file, and an empty schedule is logged as backups
	 * disabled.
	 */
	public void testBackupSettingsAreLogged() throws Exception {
		AdminFacadeIF adminFacade = lookup("AdminFacade");
		adminFacade.setBackupDirectory("/backups");
		adminFacade.setBackupSchedule("");
		adminFacade.setMaxBackups(7);
		String log = new String(Files.readAllBytes(FileLogging.getAdminLogFile().toPath()), "UTF-8");
		assertTrue(log, log.contains("\tBackup directory changed to /backups."));
		assertTrue(log, log.contains("\tBackup schedule changed to backups disabled."));
		assertTrue(log, log.contains("\tMaximum number of backups changed to 7."));
	}
}
