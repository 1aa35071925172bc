/*
 * Drives the admin command-line tool end to end through EspAdmin.run, with stdin, stdout and
 * stderr swapped for in-memory streams, and then checks the printed text, preferences, the admin
 * log and the database. setUp gives each test a fresh datastore and writes esp-server.properties,
 * pointing the start and stop scripts into a bin directory three levels up. It marks the server
 * started both in StateManager and in the state file, and creates the datastore for administrator
 * with password secret, answering y. run leaves the captured output in the out and err fields,
 * which every assertion reads after a call; admin puts the administrator's credentials in front of
 * a command. One test starts the tool in a separate JVM because it needs the tool's process exit
 * code.
 */
package dalveza.esp.cli;

import dalveza.esp.core.CoreTestSupport;
import dalveza.esp.core.ejb.EntityFacadeIF;
import dalveza.esp.core.ejb.SystemFacadeIF;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.log.FileLogging;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.StateManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/** Every command of the admin tool, run through its main as a user runs it, in a copy of the server home. */
public class EspAdminTest extends TestCase {
	/**
	 * The credentials setUp gives the administrator when it creates the datastore; admin() puts
	 * them in front of every command.
	 */
	private static final String[] ADMIN = { "-username", "administrator", "-password", "secret" };

	/**
	 * The output of the latest run. It is set in run's finally block, so it is filled even when
	 * the tool throws.
	 */
	private String out, err;

	protected void setUp() throws Exception {
		CoreTestSupport.freshDatastore();
		String bin = new File("../../../stubs/bin").getCanonicalPath() + "/";
		// internal.db.password is written empty, and internal.db.user is postgres.
		write("resources/esp-server.properties", "jboss.home=jboss\njetty.home=jetty\nstart.script=" + bin + "esp-server-start\nstop.script="
				+ bin + "esp-server-stop\nadmin.stop.script.mac=" + bin + "esp-admin-restart\ninternal.db.user=postgres\ninternal.db.password=\n");
		StateManager.getInstance().setServerAccessState(StateManager.NORMAL);
		// With access NORMAL and the state file saying started, commands that need a started
		// server can run.
		write(StateManager.SERVER_STATE_FILE, "started");
		// The y on stdin answers the confirmation if the tool asks for one.
		run("y\n", "-username", "administrator", "-password", "secret", "-createdatastore", "-force");
	}

	static void write(String file, String text) throws Exception {
		// The file is made absolute so that getParentFile is not null for a bare name such as
		// b.properties.
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	private int run(String input, String... args) throws Exception {
		// The real streams are saved and put back in finally, so a failing command never leaves
		// later tests writing into these buffers.
		PrintStream stdout = System.out, stderr = System.err;
		InputStream stdin = System.in;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		try {
			return EspAdmin.run(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
			System.setIn(stdin);
			out = o.toString();
			err = e.toString();
		}
	}

	private int admin(String... command) throws Exception {
		// Builds ADMIN followed by the command. For example, "-tailadminlog" gives a five-element
		// argument array.
		String[] args = new String[ADMIN.length + command.length];
		System.arraycopy(ADMIN, 0, args, 0, ADMIN.length);
		System.arraycopy(command, 0, args, ADMIN.length, command.length);
		return run("", args);
	}

	private static String adminLog() throws Exception {
		return new String(Files.readAllBytes(FileLogging.getAdminLogFile().toPath()), "UTF-8");
	}

	private static String preference(String key) {
		return new PreferencesManager().getDefaultPreference(key);
	}

	public void testCreateDatastoreAsksAndGivesTheAdministratorThePassword() throws Exception {
		// maybe is neither y nor n, so the prompt repeats; the n then declines. The datastore is
		// kept and the password secret still works, so err stays empty.
		run("maybe\nn\n", "-username", "administrator", "-password", "other", "-createdatastore");
		assertTrue(out.contains("Please enter either 'y' or 'n'."));
		admin("-checkdatastoreoperationstatus");
		assertTrue("the old password still works: " + err, err.isEmpty());

		// Answering y recreates the datastore with the password other, so the later call with
		// secret fails with Invalid Credentials.
		run("y\n", "-username", "administrator", "-password", "other", "-createdatastore");
		assertTrue(out.contains("Are you sure"));
		admin("-checkdatastoreoperationstatus");
		assertEquals("Invalid Credentials.", err.trim());
	}

	public void testBackupStatusAndCancel() throws Exception {
		File dir = Files.createTempDirectory("esp-backups").toFile();
		// With the backup directory set, a plain backup writes exactly one file there.
		new PreferencesManager().addDefaultPreference("esp.core.service.backup.directory", dir.getPath());
		admin("-backupdatastore");
		assertEquals(err, 1, dir.list().length);

		write("b.properties", "esp.backup.location=" + dir.getPath() + "/\nesp.backup.filename=named.zip\n");
		// The properties file overrides the location and file name. The status check in the same
		// call then sees the backup complete at 100 percent.
		admin("-backupdatastore", "-properties", "b.properties", "-checkdatastoreoperationstatus");
		assertTrue(new File(dir, "named.zip").isFile());
		assertTrue(out, out.contains("Current operation: esp.status.operation.backupDatastore\nState: esp.status.state.complete\nPercentage: 100"));

		admin("-canceldatastoreoperation");
		// Cancelling is checked only through the line it writes to the admin log; log entries
		// carry their message after a tab.
		assertTrue(adminLog().contains("\tDatastore operation cancelled."));
	}

	public void testTailAdminLog() throws Exception {
		FileLogging.writeToAdminLog("something happened");
		admin("-tailadminlog");
		// The tail ends with the latest log line, whose message follows a tab.
		assertTrue(out, out.trim().endsWith("\tsomething happened"));
	}

	public void testSerialNumbersAreRefusedByTheLicenceStandIn() throws Exception {
		// Both adding and deleting this number are answered with the same refusal on stderr.
		admin("-addserialnumber", "1234-5678");
		assertEquals("Please enter a valid serial number.", err.trim());
		admin("-deleteserialnumber", "1234-5678");
		assertEquals("Please enter a valid serial number.", err.trim());
	}

	public void testExecuteJob() throws Exception {
		// Connects straight to the test PostgreSQL on port 15432 as postgres with an empty
		// password, bypassing the tool.
		Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:15432/" + CoreTestSupport.TEST_DB, "postgres", "");
		try {
			// Inserts, by column order, an event entity with an esp.event.time of 1000. Running
			// LogReaperJob by class name must delete it and print nothing to stderr.
			c.createStatement().executeUpdate("INSERT INTO esp_entity VALUES ('old', 'esp.event')");
			c.createStatement().executeUpdate("INSERT INTO esp_attribute VALUES ('old', 1, 'esp.event.time', '1000')");
			admin("-executejob", "dalveza.esp.core.scheduler.LogReaperJob");
			assertEquals("", err);
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM esp_entity WHERE guid = 'old'");
			rs.next();
			assertEquals("the old event was reaped", 0, rs.getInt(1));
		} finally {
			c.close();
		}
		admin("-executejob", FailingJob.class.getName());
		// A job that throws JobExecutionException has its message printed to stderr.
		assertEquals("The job failed.", err.trim());
	}

	/**
	 * The job is public and static so the tool can load and create it from its class name.
	 */
	public static class FailingJob implements Job {
		public void execute(JobExecutionContext context) throws JobExecutionException {
			throw new JobExecutionException("The job failed.");
		}
	}

	public void testSetServerSettings() throws Exception {
		write("s.properties", "esp.port.http=18199\nesp.core.service.backup.maxBackups=4\nesp.core.bonjour.name=Test Server\n");
		admin("-setserversettings", "s.properties");
		assertEquals("", err);
		assertEquals("18199", preference("esp.port.http"));
		assertEquals("4", preference("esp.core.service.backup.maxBackups"));
		// Changing the backup count is also recorded in the admin log.
		assertTrue(adminLog().contains("\tMaximum number of backups changed to 4."));

		// http and https both ask for 18198. The error names that port, and http keeps its earlier
		// 18199.
		write("s.properties", "esp.port.http=18198\nesp.port.https=18198\n");
		admin("-setserversettings", "s.properties");
		assertTrue(err, err.contains("18198"));
		assertEquals("18199", preference("esp.port.http"));
		admin("-setserversettings", "missing.properties");
		// A missing settings file is reported on stdout, not on stderr.
		assertEquals("No such file", out.trim());
	}

	public void testSetStateRunsTheStartAndStopScripts() throws Exception {
		admin("-setstate", "stopped");
		assertEquals("stopped", StateManager.getInstance().getServerState());
		// Once the server is stopped, a backup is refused with a message on stderr.
		admin("-backupdatastore");
		assertEquals("The server must be started in order to perform this operation.", err.trim());
		admin("-setstate", "standby");
		assertEquals("standby", StateManager.getInstance().getServerState());
		admin("-setstate", "started");
		assertEquals("started", StateManager.getInstance().getServerState());
		admin("-setstate", "sideways");
		// An unknown state is answered on stdout with the three allowed values.
		assertEquals("The \"setstate\" value must be one of: standby|started|stopped", out.trim());
	}

	public void testSetupJetty() throws Exception {
		ServerSocket taken = null;
		try {
			// Holds 18081 when it is free. If something else already holds it, the port is busy
			// anyway, so in both cases the tool must choose another port.
			taken = new ServerSocket(18081);
		} catch (java.io.IOException alreadyTaken) {
			// taken by a running admin web site: the tool picks another port either way
		}
		try {
			admin("-setupjetty");
			// stdout carries nothing but the chosen port number, which must also appear in
			// admin.url and in jetty.xml.
			int port = Integer.parseInt(out.trim());
			assertTrue(port != 18081);
			assertEquals("http://127.0.0.1:" + port, preference("admin.url"));
			assertTrue(new String(Files.readAllBytes(new File("jetty/etc/jetty.xml").toPath()), "UTF-8").contains(">" + port + "<"));
		} finally {
			if (taken != null) {
				taken.close();
			}
		}
	}

	public void testConfigureExternalDbOnPostgreSQL() throws Exception {
		// Points the external database at the postgres database on the test server; db.external
		// becomes true.
		write("db.properties", "esp.database.driver=esp.database.driver.PostgreSQL\nesp.database.hostname=127.0.0.1\n"
				+ "esp.database.hostport=15432\nesp.database.dbname=postgres\nesp.database.username=postgres\nesp.database.password=\n");
		admin("-configureexternaldb", "-properties", "db.properties");
		assertEquals("", err);
		assertEquals("postgres", preference("db.db.name"));
		assertEquals("true", preference("db.external"));
		// Without -properties, or with a file that does not exist, the command fails with a
		// message on stderr.
		admin("-configureexternaldb");
		assertEquals("You must specifiy a properties file via the -properties option.", err.trim());
		admin("-configureexternaldb", "-properties", "nowhere.properties");
		assertTrue(err.startsWith("Cannot find the file: "));
	}

	public void testConfigureExternalDbOnMySQL() throws Exception {
		write("db.properties", "esp.database.driver=esp.database.driver.MySQL\nesp.database.hostname=127.0.0.1\n"
				+ "esp.database.hostport=3306\nesp.database.dbname=ESP\nesp.database.username=esp\nesp.database.password=esp\n");
		admin("-configureexternaldb", "-properties", "db.properties");
		assertEquals("", err);
		assertEquals("esp.database.driver.MySQL", preference("db.driver.name"));
		// On MySQL at 3306 with esp/esp, a forced datastore creation with the password onmysql
		// must reach the complete state.
		run("", "-username", "administrator", "-password", "onmysql", "-createdatastore", "-force", "-checkdatastoreoperationstatus");
		assertTrue(out, out.contains("State: esp.status.state.complete"));

		// Pointing back at the internal test database with an empty username turns db.external to
		// false, and db.user then reads postgres, the internal.db.user that setUp wrote.
		write("db.properties", "esp.database.driver=esp.database.driver.PostgreSQL\nesp.database.hostname=127.0.0.1\n"
				+ "esp.database.hostport=15432\nesp.database.dbname=" + CoreTestSupport.TEST_DB + "\nesp.database.username=\n");
		admin("-configureexternaldb", "-properties", "db.properties");
		assertEquals("back to the internal database", "", err);
		assertEquals("postgres", preference("db.user"));
		assertEquals("false", preference("db.external"));
		admin("-checkdatastoreoperationstatus");
		// The status check with secret passes, because the internal datastore still holds setUp's
		// administrator password.
		assertEquals("the internal datastore's password", "", err);
		// Resets the persistor factory after the database has been switched back and forth.
		PersistorFactory.reset();
	}

	public void testDirectorySynchronizeAndConvertLDAPUsers() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// An in-memory LDAP directory with schema checking off, loaded from an LDIF file and
		// listening on a free port.
		config.setSchema(null);
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "../../../stubs/ldap/directory.ldif");
		directory.startListening();
		try {
			SystemFacadeIF system = CoreTestSupport.lookup("SystemFacade");
			Credentials admin = CoreTestSupport.creds("administrator", "secret");
			IdentityServiceDescription service = new IdentityServiceDescription();
			service.addAttribute(new Attribute(IdentityServiceDescription.URL, "ldap://127.0.0.1:" + directory.getListenPort()));
			service.addAttribute(new Attribute(IdentityServiceDescription.BASE_DN, "dc=example,dc=com"));
			service = system.createIdentityService(admin, service);
			// Maps entries matching (ou=design) in that directory to the Designers group.
			system.createIdentityMappings(admin, new IdentityMapping[] { new IdentityMapping(service.getGuid(), "(ou=design)", "Designers") });

			admin("-directorysynchronize");
			assertEquals("", err);
			// After synchronizing, three users must exist: administrator plus the two mapped
			// directory users.
			assertEquals("administrator, ann and bob", 3, users(admin).length);

			write("convert.properties", "esp.user.password=local\n");
			admin("-convertldapusers", "-properties", "convert.properties");
			assertEquals("", err);
			// Proves ann can now log in with the local password. No entity has the defname x, so
			// the count is 0; what matters is that the call with ann/local does not throw.
			assertEquals(Long.valueOf(0), ((EntityFacadeIF) CoreTestSupport.lookup("EntityFacade")).queryForCount(
					CoreTestSupport.creds("ann", "local"), new QueryTerm("x"), null));
		} finally {
			directory.shutDown(true);
		}
	}

	private static Entity[] users(Credentials admin) throws Exception {
		return ((EntityFacadeIF) CoreTestSupport.lookup("EntityFacade")).queryForEntities(admin, new QueryTerm("esp.user"), null, null);
	}

	public void testCredentialsAreRequired() throws Exception {
		// A missing username, a missing password and a user other than administrator are each
		// refused, and an unknown option makes run return 1.
		run("", "-password", "x", "-tailadminlog");
		assertEquals("A username is required via the -username option.", err.trim());
		run("", "-username", "administrator", "-tailadminlog");
		assertEquals("A password is required via the -password option.", err.trim());
		run("", "-username", "jane", "-password", "x", "-tailadminlog");
		assertEquals("Only the 'administrator' user is allowed access.", err.trim());
		assertEquals(1, run("", "-nosuchoption"));
	}

	public void testAssertJBossPortsAvailableExitsWith3() throws Exception {
		// Binds the HTTP port so the availability check finds it in use.
		ServerSocket taken = new ServerSocket(Integer.parseInt(preference("esp.port.http")));
		try {
			List<String> command = new ArrayList<String>();
			// The command runs in a new JVM with this JVM's arguments and classpath, because exit
			// code 3 is only visible as the exit status of a process.
			command.add(System.getProperty("java.home") + "/bin/java");
			command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add(EspAdmin.class.getName());
			command.add("-assertjbossportsavailable");
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			// The child's merged output is read to the end so that it cannot block on a full pipe
			// before it exits.
			while (p.getInputStream().read() >= 0) {
				// drain
			}
			assertEquals(3, p.waitFor());
		} finally {
			taken.close();
		}
		// The busy port is also recorded in the admin log, with its number.
		assertTrue(adminLog().contains("\tThe port number is already in use: " + preference("esp.port.http")));
	}
}
