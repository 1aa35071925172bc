/*
 * Exercises the admin helpers directly against the server home in the working directory: log4j
 * edits through ServerLoggingConfigurator, the Jetty HTTP port, autostart files through the
 * platform operations, and port checks, settings round trips and the server name through
 * EspAdminFacade. The tests share one facade and one empty parameter map, and they change the
 * home's files in place rather than on copies made per test. testJettyPort puts the port back to
 * 18081 when it is done. testAutostartFiles reads the autostart directory from MacOperations, so
 * it relies on the factory handing back operations that write there.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

/** The local helpers the admin commands rest on, on a copy of the server home. */
public class SystemHelpersTest extends TestCase {
	private final EspAdminFacade facade = new EspAdminFacade();
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public void testLog4jXmlEdits() throws Exception {
		ServerLoggingConfigurator.setLoggingLevel(EspAdminFacade.LoggingLevel.warn);
		assertEquals("WARN", ServerLoggingConfigurator.getLoggingLevel());
		File dir = Files.createTempDirectory("esp-logs").toFile();
		ServerLoggingConfigurator.setLogDirectory(dir.getPath());
		// The getter reports the canonical form of the directory, not the path string that was
		// set.
		assertEquals(dir.getCanonicalPath(), ServerLoggingConfigurator.getLogDirectory());
		dir.delete();
		// Once the directory is gone, the getter returns an error text naming the path instead of
		// throwing.
		assertEquals("Error " + dir.getPath() + " not accessible", ServerLoggingConfigurator.getLogDirectory());
		dir.mkdir();
		// The directory is recreated first, so the remaining edits run against an existing log
		// directory.
		ServerLoggingConfigurator.setMaxBackupLogs(9);
		assertEquals(9, ServerLoggingConfigurator.getMaxBackupLogs());
		try {
			// A directory that does not exist is refused with ERR_INVALID_DIRECTORY, and a backup
			// count of 0 is refused with ERR_INVALID_MAX_BACKUP_LOGS.
			ServerLoggingConfigurator.setLogDirectory(new File(dir, "missing").getPath());
			fail();
		} catch (AdminException expected) {
			assertEquals(AdminException.ERR_INVALID_DIRECTORY, expected.getMessage());
		}
		try {
			ServerLoggingConfigurator.setMaxBackupLogs(0);
			fail();
		} catch (AdminException expected) {
			assertEquals(AdminException.ERR_INVALID_MAX_BACKUP_LOGS, expected.getMessage());
		}
	}

	public void testJettyPort() throws Exception {
		JettyConfigurator.setHttpPort(18555);
		assertEquals(18555, JettyConfigurator.getHttpPort());
		// Setting the HTTP port also rewrites the admin.url preference so that it ends in the new
		// port.
		assertTrue(new PreferencesManager().getDefaultPreference("admin.url").endsWith(":18555"));
		// Restores 18081 so the home is left on that port.
		JettyConfigurator.setHttpPort(18081);
	}

	public void testAutostartFiles() throws Exception {
		PlatformOperationsIF mac = PlatformOperationsFactory.makeOperations();
		mac.setAutostart(EspAdminFacade.AutostartValue.enabled);
		File dir = new File(MacOperations.getAutoStartDir());
		assertTrue(new File(dir, "StartupParameters.plist").isFile());
		// The start script sits inside the autostart directory in a file with the directory's own
		// name, and it must contain esp-server-start followed by a closing quote and a newline.
		String script = new String(Files.readAllBytes(new File(dir, dir.getName()).toPath()), "UTF-8");
		assertTrue(script, script.contains("esp-server-start\"\n"));
		assertEquals("enabled", mac.getAutostart());
		mac.setAutostart(EspAdminFacade.AutostartValue.disabled);
		// Disabling autostart removes the whole directory, not only the files inside it.
		assertFalse(dir.exists());
		assertEquals("disabled", mac.getAutostart());
	}

	public void testPortRules() throws Exception {
		Map<String, String> ports = new HashMap<String, String>();
		ports.put("esp.port.http", "18700");
		ports.put("esp.port.webservice", "18701");
		facade.assertNewPortsHaveNoDuplicates(ports);
		// https now repeats http's 18700, so the same map that passed a moment ago must fail.
		ports.put("esp.port.https", "18700");
		try {
			facade.assertNewPortsHaveNoDuplicates(ports);
			fail("two ports alike");
		} catch (AdminException expected) {
		}
		ports.clear();
		// A single port can still clash: the RMI naming port is already held by another setting,
		// so reusing it for http is refused.
		ports.put("esp.port.http", new PreferencesManager().getDefaultPreference("esp.port.rmi-naming"));
		try {
			facade.assertNewPortsHaveNoDuplicates(ports);
			fail("a port that another keeps");
		} catch (AdminException expected) {
		}
		// 70000 lies above 65535, the highest TCP port, so setServerSettings refuses it with
		// ERR_INVALID_PORT.
		ports.put("esp.port.http", "70000");
		try {
			facade.setServerSettings(parameters, ports);
			fail();
		} catch (AdminException expected) {
			assertEquals(AdminException.ERR_INVALID_PORT, expected.getMessage());
		}
	}

	public void testSettingsRoundTripAndServerName() throws Exception {
		new File("jboss/server/default/log").mkdirs();
		Map<String, Object> settings = facade.getServerSettings(parameters);
		// The server settings are expected to hold exactly seventeen entries.
		assertEquals(17, settings.size());
		facade.setServerSettings(parameters, settings);
		// Writing the settings back unchanged must read back an equal map.
		assertEquals(settings, facade.getServerSettings(parameters));

		StringBuilder longName = new StringBuilder();
		// Each é takes two bytes in UTF-8. Thirty-two of them make 64 bytes and are refused with
		// ERR_BONJOUR_NAME, while thirty-one (62 bytes) are accepted and read back as
		// esp.core.bonjour.name.
		for (int i = 0; i < 32; i++) {
			longName.append("\u00e9");
		}
		try {
			facade.setServerName(parameters, longName.toString());
			fail("64 bytes");
		} catch (AdminException expected) {
			assertEquals(AdminException.ERR_BONJOUR_NAME, expected.getMessage());
		}
		facade.setServerName(parameters, longName.substring(1));
		assertEquals(longName.substring(1), facade.getServerSettings(parameters).get("esp.core.bonjour.name"));
	}
}
