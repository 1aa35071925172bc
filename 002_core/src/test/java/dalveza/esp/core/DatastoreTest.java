/*
 * Tests the admin facade's datastore operations: create, backup, restore, repository move and
 * cancel. It also checks the status attributes they report and the admin log lines they write.
 * Before each test the database is emptied, the status file is deleted and the repository
 * preference points at a "vault" folder in a new temp directory. Fonts are created with small byte
 * payloads, so a test can check both the font count and an asset file's contents after an
 * operation.
 */
package dalveza.esp.core;

import static dalveza.esp.core.CoreTestSupport.admin;
import static dalveza.esp.core.CoreTestSupport.lookup;

import dalveza.esp.core.db.persistor.SchemaContents;
import dalveza.esp.core.ejb.AdminFacadeIF;
import dalveza.esp.core.ejb.EntityFacadeIF;
import dalveza.esp.core.ejb.SystemFacadeIF;
import dalveza.esp.core.manager.DatastoreStatus;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;
import dalveza.esp.log.FileLogging;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import junit.framework.TestCase;

/** The datastore operations, through AdminFacade as the container stand-in serves it. */
public class DatastoreTest extends TestCase {
	private AdminFacadeIF adminFacade;
	private EntityFacadeIF entities;
	private File dir;

	protected void setUp() throws Exception {
		CoreTestSupport.freshDatastore();
		// Removes any status left by an earlier test, so testCreate can expect that no operation
		// is reported.
		new File(DatastoreStatus.FILE).delete();
		adminFacade = lookup("AdminFacade");
		entities = lookup("EntityFacade");
		dir = Files.createTempDirectory("esp-datastore").toFile();
		// Each test gets its own repository folder, so asset files from other tests or runs stay
		// out of the vault.
		new PreferencesManager().addDefaultPreference("esp.repository.directory", new File(dir, "vault").getPath());
	}

	/**
	 * Pairs the arguments as name and value; a trailing name without a value is dropped. For
	 * example, ("a","1","b") has length 3, and 3/2 is 1, so it gives the single attribute a=1.
	 */
	private static Attribute[] attrs(String... nameValues) {
		Attribute[] a = new Attribute[nameValues.length / 2];
		for (int i = 0; i < a.length; i++) {
			a[i] = new Attribute(nameValues[2 * i], nameValues[2 * i + 1]);
		}
		return a;
	}

	/**
	 * If two attributes share a name, the later one overwrites the earlier one in the map.
	 */
	private Map<String, String> status() throws Exception {
		Map<String, String> status = new HashMap<String, String>();
		for (Attribute a : adminFacade.checkDatastoreOperationStatus()) {
			status.put(a.getName(), a.getValue());
		}
		return status;
	}

	private Entity addFont(String name) throws Exception {
		Entity font = new Entity("font.font");
		font.addAttribute(new Attribute("font.name", name));
		font.setData(("data of " + name).getBytes("UTF-8"));
		// Returns the created entity as the facade returns it; tests use its guid to find the
		// asset file.
		return entities.createAssetsWithData(Arrays.asList(font), admin()).iterator().next();
	}

	private int fontCount() throws Exception {
		// Counts every font the administrator can see, with no further filter.
		return entities.queryForEntities(admin(), new QueryTerm("font.font"), null, null).length;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	public void testCreate() throws Exception {
		assertEquals("esp.status.operation.none", status().get("esp.status.operation"));
		File vault = new File(dir, "new-vault");
		Attribute[] repository = attrs("esp.repository.type", "esp.repository.type.vault", "esp.repository.directory", vault.getPath());
		// Without the overwrite option, this first create is expected to succeed only because the
		// database is empty.
		adminFacade.createDatastore(repository, null, null);
		assertTrue(vault.isDirectory());
		assertEquals("esp.status.state.complete", status().get("esp.status.state"));
		assertEquals("100", status().get("esp.status.progress-percent"));
		addFont("Arial");

		try {
			adminFacade.createDatastore(repository, null, null);
			fail("an existing datastore is not replaced without the overwrite option");
		} catch (EspException expected) {
		}
		// The refused create still leaves the error state in the status, and the font added after
		// the first create survives it.
		assertEquals("esp.status.state.error", status().get("esp.status.state"));
		assertEquals(1, fontCount());

		adminFacade.createDatastore(repository, null, attrs("esp.option.backup.overwrite", "true"));
		assertEquals(0, fontCount());
		// The overwrite empties the repository folder as well as the tables.
		assertEquals(0, vault.list().length);
		// The tab before the message matches the admin log's line format: time, a tab, then the
		// message.
		assertTrue(read(FileLogging.getAdminLogFile()).contains("\tDatastore created."));
	}

	public void testBackupAndRestore() throws Exception {
		Entity arial = addFont("Arial");
		addFont("Times");
		Attribute[] backup = attrs("esp.backup.location", dir.getPath() + File.separator, "esp.backup.filename", "b.zip");
		adminFacade.backupDatastore(backup, null);
		assertTrue(new File(dir, "b.zip").isFile());
		assertEquals("esp.status.operation.backupDatastore", status().get("esp.status.operation"));

		entities.deleteEntities(Arrays.asList(arial), admin());
		// Deleting the asset file as well means the later read proves that the restore wrote the
		// data back, not just the row.
		EntityManager.getAssetFile(arial.getGuid()).delete();
		assertEquals(1, fontCount());

		adminFacade.restoreDatastore(backup, null, null, attrs("esp.option.backup.overwrite", "true"));
		assertEquals(2, fontCount());
		assertEquals("data of Arial", read(EntityManager.getAssetFile(arial.getGuid())));
		assertEquals("esp.status.state.complete", status().get("esp.status.state"));
	}

	public void testBackupToTheBackupDirectoryKeepsTheNewest() throws Exception {
		File backups = new File(dir, "backups");
		new PreferencesManager().addDefaultPreference("esp.core.service.backup.directory", backups.getPath());
		// With at most 2 backups kept, the three backups below (given no location) go to this
		// directory and the oldest is expected to be removed, leaving 2 files.
		new PreferencesManager().addDefaultPreference("esp.core.service.backup.maxBackups", "2");
		addFont("Arial");
		for (int i = 0; i < 3; i++) {
			adminFacade.backupDatastore(null, null);
		}
		assertEquals(2, backups.list().length);
	}

	public void testErrors() throws Exception {
		try {
			adminFacade.restoreDatastore(attrs("esp.backup.location", dir.getPath(), "esp.backup.filename", "missing.zip"), null, null, null);
			fail("missing backup file");
		} catch (EspException expected) {
		}
		Map<String, String> status = status();
		assertEquals("esp.status.state.error", status.get("esp.status.state"));
		// The error message is used as the assertion message, so a failure shows what the server
		// actually reported.
		assertTrue(status.get("esp.status.error-message"), status.get("esp.status.error-message").contains("missing.zip does not exist"));

		// An ordinary file used as the backup location makes writing the backup fail.
		File notADirectory = new File(dir, "file");
		notADirectory.createNewFile();
		try {
			adminFacade.backupDatastore(attrs("esp.backup.location", notADirectory.getPath(), "esp.backup.filename", "b.zip"), null);
			fail("unwritable location");
		} catch (EspException expected) {
		}
		assertTrue(status().get("esp.status.error-message").startsWith("Cannot write the backup"));
	}

	public void testARefusedRestoreKeepsTheDatastore() throws Exception {
		Entity arial = addFont("Arial");
		((SystemFacadeIF) lookup("SystemFacade")).changePassword(admin(), SchemaContents.passwordHash("secret"));
		// A zip with no entries, which the restore is expected to refuse before it changes the
		// datastore.
		new ZipOutputStream(new FileOutputStream(new File(dir, "empty.zip"))).close();
		try {
			adminFacade.restoreDatastore(attrs("esp.backup.location", dir.getPath() + File.separator, "esp.backup.filename", "empty.zip"), null,
					null, attrs("esp.option.backup.overwrite", "true"));
			fail("a backup without the tables");
		} catch (EspException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("The backup holds no table"));
		}
		assertEquals(Long.valueOf(1), entities.queryForCount(CoreTestSupport.creds("administrator", "secret"), new QueryTerm("font.font"), null));
		assertEquals("data of Arial", read(EntityManager.getAssetFile(arial.getGuid())));
	}

	public void testMoveKeepsTheAssetsData() throws Exception {
		Entity arial = addFont("Arial");
		File moved = new File(dir, "moved");
		adminFacade.moveRepository(attrs("esp.repository.directory", moved.getPath()), null);
		assertEquals(moved.getPath(), new PreferencesManager().getDefaultPreference("esp.repository.directory"));
		assertEquals("data of Arial", read(EntityManager.getAssetFile(arial.getGuid())));
		// The old vault folder must be left empty after the move.
		assertEquals(0, new File(dir, "vault").list().length);
	}

	public void testCancel() throws Exception {
		File vault = new File(dir, "vault");
		vault.mkdirs();
		// Three thousand small files make the backup run long enough to be caught in the running
		// state.
		for (int i = 0; i < 3000; i++) {
			Files.write(new File(vault, "f" + i).toPath(), new byte[] { 1 });
		}
		final List<Exception> failures = new ArrayList<Exception>();
		Thread backup = new Thread() {
			public void run() {
				try {
					adminFacade.backupDatastore(attrs("esp.backup.location", dir.getPath(), "esp.backup.filename", "c.zip"), null);
				} catch (Exception e) {
					failures.add(e);
				}
			}
		};
		backup.start();
		// Polls the status until it reports running. If the backup thread has already ended, the
		// operation finished too early to be cancelled and the test fails.
		while (!"esp.status.state.running".equals(status().get("esp.status.state"))) {
			assertTrue("the backup ended before it could be cancelled", backup.isAlive());
			Thread.sleep(1);
		}
		adminFacade.cancelDatastoreOperation();
		backup.join();
		// The cancelled backup is expected to end with exactly one exception in the backup thread.
		assertEquals(1, failures.size());
		assertEquals("esp.status.state.cancelled", status().get("esp.status.state"));
		// A cancelled backup must leave no partial zip behind.
		assertFalse(new File(dir, "c.zip").exists());
		assertTrue(read(FileLogging.getAdminLogFile()).contains("\tDatastore operation cancelled."));
	}

	public void testFacadeMethodsWaitForAnOperation() throws Exception {
		// While this exclusive hold lasts, a facade call must block; -1 means "not returned yet"
		// and -2 means the query threw.
		CriticalOperationSemaphore.getInstance().enterExclusive();
		final long[] count = { -1 };
		Thread query = new Thread() {
			public void run() {
				try {
					count[0] = entities.queryForCount(admin(), new QueryTerm("font.font"), null);
				} catch (Exception e) {
					count[0] = -2;
				}
			}
		};
		try {
			query.start();
			// Waits at most 300 ms; a count still at -1 afterwards shows that the query is
			// blocked.
			query.join(300);
			assertEquals(-1, count[0]);
		} finally {
			// Released in finally, so the query can finish and the thread can be joined even if
			// the assertion fails.
			CriticalOperationSemaphore.getInstance().leaveExclusive();
		}
		query.join();
		// Once released, the query completes and finds no fonts in the empty datastore.
		assertEquals(0, count[0]);
	}
}
