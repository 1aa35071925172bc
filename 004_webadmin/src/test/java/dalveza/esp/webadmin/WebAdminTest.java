/*
 * Drives the admin web pages through WicketTester against a freshly created datastore. setUp
 * resets the datastore and sets the access state to NORMAL. It writes "started" to the server
 * state file, creates the datastore with an administrator account, and builds a tester that uses
 * AdminSession and a login rule. Each test logs in through the real login form, then renders pages
 * and submits their forms by component id. It checks the outcome in stored preferences, facade
 * settings or StateManager rather than only in the markup. A form can only be driven after its
 * page has been rendered, so every newFormTester call follows a startPage or a submit that
 * rendered that page.
 */
package dalveza.esp.webadmin;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.core.CoreTestSupport;
import dalveza.esp.core.ejb.EntityFacadeIF;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.log.FileLogging;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.EspServerProperties;
import dalveza.esp.webadmin.beans.PortBean;
import dalveza.esp.webadmin.pages.datastore.DatastoreBackupRestorePage;
import dalveza.esp.webadmin.pages.datastore.DatastoreConfigureBackupPage;
import dalveza.esp.webadmin.pages.datastore.DatastoreDbSetupPage;
import dalveza.esp.webadmin.pages.datastore.DatastoreMoveNewPage;
import dalveza.esp.webadmin.pages.help.HelpPage;
import dalveza.esp.webadmin.pages.licenses.LicensesPage;
import dalveza.esp.webadmin.pages.logging.LoggingPage;
import dalveza.esp.webadmin.pages.login.LoginPage;
import dalveza.esp.webadmin.pages.logout.LogoutPage;
import dalveza.esp.webadmin.pages.ports.PortsPage;
import dalveza.esp.webadmin.pages.serversettings.ServerSettingsPage;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;
import dalveza.esp.webadmin.pages.users.UsersPage;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;
import wicket.Session;
import wicket.resource.loader.ClassStringResourceLoader;
import wicket.authorization.strategies.page.SimplePageAuthorizationStrategy;
import wicket.markup.html.list.ListView;
import wicket.util.tester.FormTester;
import wicket.util.tester.WicketTester;

/** Every page of the admin web site, through WicketTester, on a copy of the server home. */
public class WebAdminTest extends TestCase {
	/**
	 * Built fresh for each test in setUp, so no session or login carries over between tests.
	 */
	private WicketTester tester;

	/** The tester as the site's application: its sessions and its login rule. */
	static WicketTester newTester() {
		WicketTester tester = new WicketTester() {
			// Makes every session an AdminSession; the authorization rule below and several tests
			// cast Session.get() to it.
			public Session newSession() {
				return new AdminSession(this);
			}
		};
		// A missing text then does not throw. Wicket puts a "Warning: String resource" message
		// into the page instead, which assertRendersWithItsTexts searches for.
		tester.getResourceSettings().setThrowExceptionOnMissingResource(false);
		// Lets page texts also be found in the resource bundles kept beside WebAdminApplication.
		tester.getResourceSettings().addStringResourceLoader(new ClassStringResourceLoader(tester, WebAdminApplication.class));
		// Pages that extend EspBasicPage are rendered only when the session is logged in;
		// otherwise the tester is sent to LoginPage. testHelpRedirectsAndLogout relies on this
		// after logging out.
		tester.getSecuritySettings().setAuthorizationStrategy(new SimplePageAuthorizationStrategy(EspBasicPage.class, LoginPage.class) {
			protected boolean isAuthorized() {
				return ((AdminSession) Session.get()).isLoggedIn();
			}
		});
		return tester;
	}

	protected void setUp() throws Exception {
		CoreTestSupport.freshDatastore();
		StateManager.getInstance().setServerAccessState(StateManager.NORMAL);
		// testLogin deletes this file to check that logging in still works without it.
		FileWriter state = new FileWriter(StateManager.SERVER_STATE_FILE);
		state.write("started");
		state.close();
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("username", "administrator");
		parameters.put("password", "secret");
		// Creates the only account the tests log in with, administrator/secret.
		new EspAdminFacade().createDatastore(parameters);
		tester = newTester();
	}

	private void login(String user, String password) {
		// Renders the login page first, because newFormTester works on the page rendered last.
		tester.startPage(LoginPage.class);
		FormTester form = tester.newFormTester("loginForm");
		form.setValue("userName", user);
		form.setValue("password", password);
		form.submit("loginButton");
	}

	private String page() {
		// The markup of the response rendered last, used both for contains checks and as the
		// assertion message.
		return tester.getServletResponse().getDocument();
	}

	private void assertRendersWithItsTexts(Class<?> pageClass) {
		tester.startPage(pageClass);
		// Fails if the page was redirected, for example to LoginPage because the login did not
		// take.
		tester.assertRenderedPage(pageClass);
		assertFalse(page(), page().contains("Warning: String resource"));
	}

	public void testLogin() throws Exception {
		login("jane", "secret");
		// Tries, in order, a user other than the administrator, a wrong password, and then correct
		// credentials, each with its own message.
		tester.assertErrorMessages(new String[] { "Only the administrator may log in." });
		login("administrator", "wrong");
		tester.assertErrorMessages(new String[] { "Invalid user name or password." });
		login("administrator", "secret");
		tester.assertRenderedPage(ServerStatusPage.class);

		tester.setupRequestAndResponse();
		((AdminSession) tester.getWicketSession()).setLoggedIn(false);
		// Removes the "started" state written in setUp; the next login is still expected to reach
		// the status page.
		new File(StateManager.SERVER_STATE_FILE).delete();
		login("administrator", "secret");
		tester.assertRenderedPage(ServerStatusPage.class);
	}

	public void testLoginPageInFrench() throws Exception {
		tester.startPage(LoginPage.class);
		// The test expects the second entry of the locale list to switch the page to French.
		tester.clickLink("localeSelectPanel:locales:1:localeLink");
		tester.assertRenderedPage(LoginPage.class);
		assertTrue(page(), page().contains("Administration du serveur"));
	}

	public void testStatusPageAndLock() throws Exception {
		FileLogging.writeToAdminLog("a new line");
		login("administrator", "secret");
		assertRendersWithItsTexts(ServerStatusPage.class);
		assertTrue(page().contains("ESP Server"));
		assertTrue(page().contains("1.0-SNAPSHOT"));
		// The log line may appear with a tab escape in front of it, so both forms are accepted.
		assertTrue(page().contains("\\ta new line") || page().contains("a new line"));
		// The test expects unlockButton to leave the session locked. A locked session is shown the
		// status page instead of UsersPage, and lockButton clears the lock and lands on LoginPage.
		tester.newFormTester("lockUnlockForm").submit("unlockButton");
		assertTrue(((AdminSession) tester.getWicketSession()).isLocked());
		tester.startPage(UsersPage.class);
		tester.assertRenderedPage(ServerStatusPage.class);
		tester.newFormTester("lockUnlockForm").submit("lockButton");
		assertFalse(((AdminSession) tester.getWicketSession()).isLocked());
		tester.assertRenderedPage(LoginPage.class);
	}

	public void testUsersPage() throws Exception {
		List<Entity> sessions = new ArrayList<Entity>();
		// Three login sessions of one user from one machine: two Client and one WebAdmin. The page
		// must show 2 as the whole text of an element.
		for (String type : new String[] { "Client", "WebAdmin", "Client" }) {
			LoginSession session = new LoginSession();
			session.setGuid("session-" + sessions.size());
			session.setUserShortName("jane");
			session.setMachineUUID("m1");
			session.setMachineIP("10.0.0.5");
			session.setClientType(type);
			session.setLoginTime("2026-12-17T23:19:00.000Z");
			sessions.add(session);
		}
		((EntityFacadeIF) CoreTestSupport.lookup("EntityFacade")).addEntities(sessions, CoreTestSupport.creds("administrator", "secret"));
		login("administrator", "secret");
		assertRendersWithItsTexts(UsersPage.class);
		assertTrue(page(), page().contains(">2<"));
		FormTester form = tester.newFormTester("usersForm");
		form.setValue("pagesize", "5");
		form.submit("forceLogout");
		tester.assertRenderedPage(UsersPage.class);
	}

	public void testLicensesPageRefusesSerials() throws Exception {
		login("administrator", "secret");
		assertRendersWithItsTexts(LicensesPage.class);
		// The database slot of this page's menu must link to DatastoreBackupRestorePage and not to
		// DatastoreDbSetupPage.
		assertTrue("the database page's slot shows Backups/Restore", page().contains("DatastoreBackupRestorePage"));
		assertFalse(page().contains("DatastoreDbSetupPage"));
		FormTester form = tester.newFormTester("addLicenseForm");
		form.setValue("serialNumber", "1234-5678");
		form.submit("addSerialNumberSubmitButton");
		tester.assertErrorMessages(new String[] { "Please enter a valid serial number." });
	}

	public void testLoggingPage() throws Exception {
		login("administrator", "secret");
		assertRendersWithItsTexts(LoggingPage.class);
		File dir = Files.createTempDirectory("esp-logs").toFile();
		FormTester form = tester.newFormTester("loggingForm");
		// Index 3 of the level choice is expected to be stored as DEBUG.
		form.select("logLevel", 3);
		form.setValue("logDir", dir.getPath());
		form.setValue("maxLogs", "6");
		form.submit("updateServer");
		Map<String, Object> settings = new EspAdminFacade().getServerSettings(new HashMap<String, Object>());
		// Compared with the canonical path, as the stored location is expected to be canonical.
		// The temporary directory's plain path may go through a symbolic link.
		assertEquals(dir.getCanonicalPath(), settings.get("esp.core.service.logging.location"));
		assertEquals("6", settings.get("esp.core.service.logging.maxBackupLogs"));
		assertEquals("DEBUG", settings.get("esp.core.service.logging.level"));
	}

	public void testPortsPage() throws Exception {
		login("administrator", "secret");
		assertRendersWithItsTexts(PortsPage.class);
		List<?> ports = ((ListView) tester.getComponentFromLastRenderedPage("portsForm:ports")).getList();
		int http = 0;
		// The row order of the ports list is not assumed. The loop finds the index of the
		// esp.port.http row and throws IndexOutOfBoundsException if the row is missing.
		while (!((PortBean) ports.get(http)).portDescription.equals("esp.port.http")) {
			http++;
		}
		FormTester form = tester.newFormTester("portsForm");
		// A row's field is addressed by its list index, as ports:<index>:updatedvalue.
		form.setValue("ports:" + http + ":updatedvalue", "18333");
		form.submit("updateports");
		tester.assertNoErrorMessage();
		assertEquals("18333", new PreferencesManager().getDefaultPreference("esp.port.http"));
	}

	public void testSystemPage() throws Exception {
		login("administrator", "secret");
		assertRendersWithItsTexts(ServerSettingsPage.class);
		FormTester form = tester.newFormTester("serverSettingsForm");
		form.select("runingState", 0);
		form.select("accessState", 0);
		form.select("autostart", 1);
		form.setValue("bonjourName", "Renamed Server");
		form.submit("updateserver");
		assertEquals("Renamed Server", new PreferencesManager().getDefaultPreference("esp.core.bonjour.name"));

		// The access state is set to STANDBY outside the page. Submitting the form with access
		// index 1 must then leave it at STANDBY.
		StateManager.getInstance().setServerAccessState(StateManager.STANDBY);
		tester.startPage(ServerSettingsPage.class);
		form = tester.newFormTester("serverSettingsForm");
		form.select("runingState", 0);
		form.select("accessState", 1);
		form.select("autostart", 1);
		form.setValue("bonjourName", "Standby Server");
		form.submit("updateserver");
		assertEquals(StateManager.STANDBY, StateManager.getInstance().getServerAccessState());

		File jettyXml = new File(EspServerProperties.getJettyHome(), "etc/jetty.xml");
		File away = new File(jettyXml.getPath() + ".away");
		// Moves jetty.xml aside so the page is rendered without it; the finally block moves it
		// back for later tests.
		jettyXml.renameTo(away);
		try {
			tester.startPage(ServerSettingsPage.class);
			tester.assertRenderedPage(ServerSettingsPage.class);
			assertTrue(page(), page().contains("jetty.xml"));
		} finally {
			away.renameTo(jettyXml);
		}
	}

	public void testDatastorePages() throws Exception {
		login("administrator", "secret");
		File backups = Files.createTempDirectory("esp-backups").toFile();
		// Points the backup directory at an empty temporary directory, so exactly one entry there
		// after Backup Now shows that one backup was written.
		new PreferencesManager().addDefaultPreference("esp.core.service.backup.directory", backups.getPath());
		assertRendersWithItsTexts(DatastoreBackupRestorePage.class);
		tester.newFormTester("datastoreBackupNowForm").submit("backupNowButton");
		tester.assertRenderedPage(ServerStatusPage.class);
		assertEquals(1, backups.list().length);

		assertRendersWithItsTexts(DatastoreConfigureBackupPage.class);
		FormTester form = tester.newFormTester("datastoreConfigureBackupForm");
		form.setValue("path", backups.getPath());
		form.setValue("maxBackups", "3");
		form.setValue("schedBackupMon", "true");
		// Index 7 of the half-hour list is "3:30 AM". With only Monday ticked, that encodes to the
		// cron string checked below.
		form.select("schedBackupTime", 7);
		form.submit("saveButton");
		tester.assertNoErrorMessage();
		assertEquals("0 30 3 ? * mon", new PreferencesManager().getDefaultPreference("esp.core.service.backup.schedule"));
		assertTrue(page().contains("Mon") && page().contains("3:30 AM"));

		tester.startPage(DatastoreDbSetupPage.class);
		// Only the confirmation script is checked on this page; it is not checked for missing
		// texts.
		assertTrue(page().contains("function confirmForm()"));

		assertRendersWithItsTexts(DatastoreMoveNewPage.class);
		File moved = Files.createTempDirectory("esp-vault").toFile();
		form = tester.newFormTester("datastoreMoveForm");
		form.setValue("movePath", moved.getPath());
		form.submit("moveButton");
		assertEquals(moved.getPath(), new PreferencesManager().getDefaultPreference("esp.repository.directory"));
	}

	public void testHelpRedirectsAndLogout() throws Exception {
		login("administrator", "secret");
		tester.startPage(HelpPage.class);
		assertTrue(page(), page().contains("url=http://localhost:18081/help/en/"));
		Locale defaultLocale = Locale.getDefault();
		// The JVM default is German and the session locale French. The help link must follow the
		// session (fr), and the finally block restores both locales.
		Locale.setDefault(Locale.GERMAN);
		try {
			tester.getWicketSession().setLocale(Locale.FRENCH);
			tester.startPage(HelpPage.class);
			assertTrue(page(), page().contains("url=http://localhost:18081/help/fr/"));
		} finally {
			Locale.setDefault(defaultLocale);
			tester.getWicketSession().setLocale(Locale.ENGLISH);
		}
		tester.startPage(LogoutPage.class);
		assertRendersWithItsTexts(LogoutPage.class);
		// After logout, UsersPage is refused and LoginPage is rendered.
		tester.startPage(UsersPage.class);
		tester.assertRenderedPage(LoginPage.class);
	}
}
