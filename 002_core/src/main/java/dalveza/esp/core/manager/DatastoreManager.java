/*
 * Runs the datastore operations, each through perform. It takes the exclusive side of
 * CriticalOperationSemaphore, writes the start to DatastoreStatus and runs the work. It then
 * records complete, cancelled or error, resets the persistor factory and releases the semaphore.
 * Work reports progress through step, which also throws once a cancel has been asked for. A backup
 * is one zip holding a database/ entry per table, with its serialized rows, and a vault/ entry per
 * file; restore reads these back in two passes. Create, restore and move end with select, which
 * writes the chosen database and vault into the preferences.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.JdbcPersistor;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.DatabaseConfiguration;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The datastore operations: create, backup, restore and move the vault. Each runs to its end inside
 * the call, holding CriticalOperationSemaphore's exclusive side, and keeps its status in
 * DatastoreStatus; a cancel asked for stops it at its next step.
 */
public class DatastoreManager {
	public static final String OPTION_OVERWRITE = "esp.option.backup.overwrite";
	public static final String BACKUP_LOCATION = "esp.backup.location";
	public static final String BACKUP_FILENAME = "esp.backup.filename";
	public static final String BACKUP_DIRECTORY = "esp.core.service.backup.directory";
	public static final String MAX_BACKUPS = "esp.core.service.backup.maxBackups";
	/**
	 * Backup names start with this prefix; pruneBackups deletes only files that have it and end in
	 * .zip, so other files in the backup directory stay.
	 */
	static final String BACKUP_PREFIX = "esp-backup-";
	private static final String DATABASE_ENTRY = "database/";
	private static final String VAULT_ENTRY = "vault/";

	/** Thrown at the step after a cancel was asked for. */
	private static class CancelledException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private interface Operation {
		void run() throws Exception;
	}

	/**
	 * The exclusive side is held across the whole work and released in finally, after the
	 * persistor factory reset, however the work ended.
	 */
	private void perform(String operation, Operation work) throws EspException {
		CriticalOperationSemaphore.getInstance().enterExclusive();
		try {
			DatastoreStatus.start("esp.status.operation." + operation);
			work.run();
			DatastoreStatus.end(DatastoreStatus.COMPLETE, null);
		} catch (CancelledException e) {
			DatastoreStatus.end(DatastoreStatus.CANCELLED, null);
			throw new EspException("The datastore operation was cancelled.");
		} catch (Exception e) {
			// EspException and IOException messages are shown as they are; other exceptions use
			// toString so their class name is kept. An EspException is rethrown as itself, any
			// other is wrapped.
			String message = e instanceof EspException || e instanceof IOException ? e.getMessage() : e.toString();
			DatastoreStatus.end(DatastoreStatus.ERROR, message);
			CoreServiceLog.error(operation + " failed: " + message, e);
			throw e instanceof EspException ? (EspException) e : new EspException(message, e);
		} finally {
			PersistorFactory.reset();
			CriticalOperationSemaphore.getInstance().leaveExclusive();
		}
	}

	/**
	 * The cancel is checked before the progress is written, so a cancelled operation stops at the
	 * next step and the shown percent stays at the previous one.
	 */
	private static void step(int percent, String message) throws CancelledException {
		if (DatastoreStatus.isCancelRequested()) {
			throw new CancelledException();
		}
		DatastoreStatus.progress(percent, message);
	}

	private static boolean overwrite(Attribute[] options) {
		return "true".equalsIgnoreCase(Attribute.find(options, OPTION_OVERWRITE));
	}

	/**
	 * A null or empty spec means the database the preferences already name.
	 */
	private static DatabaseConfiguration database(Attribute[] databaseSpec) throws ConfigException {
		return databaseSpec == null || databaseSpec.length == 0 ? DatabaseConfiguration.fromPreferences()
				: DatabaseConfiguration.fromSpec(databaseSpec);
	}

	private static File vault(Attribute[] repositorySpec) {
		String directory = Attribute.find(repositorySpec, "esp.repository.directory");
		return directory == null ? SystemManager.getRepositoryDirectory() : new File(directory);
	}

	/** Makes the database and the vault the datastore's (in the preferences). */
	private static void select(DatabaseConfiguration database, Attribute[] databaseSpec, File vault) {
		// The database is stored only when a spec chose it; without one it already is the
		// preferences' database.
		if (databaseSpec != null && databaseSpec.length > 0) {
			database.store();
		}
		new PreferencesManager().addDefaultPreference(SystemManager.REPOSITORY_DIRECTORY, vault.getPath());
	}

	/** Drops an existing datastore's tables, if the options allow. */
	private static void replaceable(Connection c, Attribute[] options) throws SQLException, EspException {
		// Without the overwrite option an existing schema is refused before anything is dropped.
		if (JdbcPersistor.hasSchema(c)) {
			if (!overwrite(options)) {
				throw new EspException("A datastore already exists in the database; the overwrite option replaces it.");
			}
			JdbcPersistor.dropSchema(c);
		}
	}

	/** A new vault and a fresh schema, on the database the spec names or the current one. */
	public void createDatastore(final Attribute[] repositorySpec, final Attribute[] databaseSpec, final Attribute[] options)
			throws EspException {
		perform("createDatastore", new Operation() {
			public void run() throws Exception {
				DatabaseConfiguration database = database(databaseSpec);
				File vault = vault(repositorySpec);
				step(10, "Creating the database schema");
				Connection c = database.connect();
				try {
					replaceable(c, options);
					JdbcPersistor.createSchema(c);
				} finally {
					c.close();
				}
				step(80, "Creating the vault");
				// Vault contents are removed only with overwrite; otherwise files already in the
				// directory stay.
				if (overwrite(options)) {
					deleteContents(vault);
				}
				if (!vault.isDirectory() && !vault.mkdirs()) {
					throw new IOException("Cannot create the vault " + vault.getAbsolutePath());
				}
				select(database, databaseSpec, vault);
			}
		});
	}

	/** The backup file a spec names; a name with the time in the backup directory when it names none. */
	static File backupFile(Attribute[] backupSpec, boolean forWriting) {
		String location = Attribute.find(backupSpec, BACKUP_LOCATION);
		String filename = Attribute.find(backupSpec, BACKUP_FILENAME);
		// An empty location or filename counts as none. When reading without a filename the name
		// is empty, so the file is the directory itself and restore's isFile check refuses it. The
		// written name's zero-padded time pattern makes name order equal time order.
		if (location == null || location.length() == 0) {
			location = new PreferencesManager().getDefaultPreference(BACKUP_DIRECTORY);
		}
		if (filename == null || filename.length() == 0) {
			filename = forWriting ? BACKUP_PREFIX + new SimpleDateFormat("yyyy-MM-dd-HHmmss-SSS").format(new Date()) + ".zip" : "";
		}
		return new File(location, filename);
	}

	/** One zip file with the database's rows and the vault's files. */
	public void backupDatastore(final Attribute[] backupSpec, Attribute[] options) throws EspException {
		perform("backupDatastore", new Operation() {
			public void run() throws Exception {
				File file = backupFile(backupSpec, true);
				file.getAbsoluteFile().getParentFile().mkdirs();
				OutputStream out;
				try {
					out = new FileOutputStream(file);
				} catch (IOException e) {
					throw new IOException("Cannot write the backup " + file.getAbsolutePath() + ": " + e.getMessage(), e);
				}
				// done is set only after the last entry, so any failure or cancel deletes the
				// partial backup once the zip is closed.
				boolean done = false;
				ZipOutputStream zip = new ZipOutputStream(out);
				try {
					Connection c = DatabaseConfiguration.fromPreferences().connect();
					try {
						for (int i = 0; i < JdbcPersistor.TABLES.length; i++) {
							// Tables fill from 5 percent in steps of 15: the third table (i = 2)
							// shows 35.
							step(5 + 15 * i, "Backing up the database");
							zip.putNextEntry(new ZipEntry(DATABASE_ENTRY + JdbcPersistor.TABLES[i]));
							// Only flushed, not closed: closing it would close the zip stream
							// under it.
							ObjectOutputStream rows = new ObjectOutputStream(zip);
							rows.writeObject(readTable(c, JdbcPersistor.TABLES[i]));
							rows.flush();
							zip.closeEntry();
						}
					} finally {
						c.close();
					}
					File vault = SystemManager.getRepositoryDirectory();
					List<File> files = files(vault);
					for (int i = 0; i < files.size(); i++) {
						// The multiplication comes before the integer division: with 10 files the
						// sixth (i = 5) shows 50 + 225 / 10 = 72. The loop does not run for an
						// empty vault, so the size is never zero here.
						step(50 + 45 * i / files.size(), "Backing up the vault");
						zip.putNextEntry(new ZipEntry(VAULT_ENTRY + relative(vault, files.get(i))));
						Files.copy(files.get(i).toPath(), zip);
						zip.closeEntry();
					}
					done = true;
				} finally {
					zip.close();
					if (!done) {
						file.delete();
					}
				}
				// Pruning runs only when the spec names no location at all; an empty location also
				// writes to the backup directory but does not prune.
				if (Attribute.find(backupSpec, BACKUP_LOCATION) == null) {
					pruneBackups(file.getAbsoluteFile().getParentFile());
				}
			}
		});
	}

	/** Keeps the newest backups of the backup directory, as many as the maximum setting. */
	private static void pruneBackups(File directory) {
		String max = new PreferencesManager().getDefaultPreference(MAX_BACKUPS);
		File[] backups = directory.listFiles();
		if (max == null || max.length() == 0 || backups == null) {
			return;
		}
		List<File> ours = new ArrayList<File>();
		for (File f : backups) {
			if (f.getName().startsWith(BACKUP_PREFIX) && f.getName().endsWith(".zip")) {
				ours.add(f);
			}
		}
		Collections.sort(ours);
		// Names sort oldest first, so the first size minus max files are deleted: with max 3 and
		// five backups, indexes 0 and 1 go. A max at or above the count deletes nothing.
		for (int i = 0; i < ours.size() - Integer.parseInt(max); i++) {
			ours.get(i).delete();
		}
	}

	/** Puts the database rows and the vault files of a backup back. */
	public void restoreDatastore(final Attribute[] backupSpec, final Attribute[] repositorySpec, final Attribute[] databaseSpec,
			final Attribute[] options) throws EspException {
		perform("restoreDatastore", new Operation() {
			public void run() throws Exception {
				File file = backupFile(backupSpec, false);
				if (!file.isFile()) {
					throw new IOException("The backup file " + file.getAbsolutePath() + " does not exist.");
				}
				step(5, "Reading the backup");
				// All tables are read before the database is touched, so a backup missing a table
				// is refused before replaceable drops the existing schema.
				Map<String, List<Object[]>> tables = new LinkedHashMap<String, List<Object[]>>();
				// The zip is read twice because ZipInputStream only goes forward: this pass reads
				// the table entries, and the second below copies the vault entries.
				ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
				try {
					for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
						if (e.getName().startsWith(DATABASE_ENTRY)) {
							tables.put(e.getName().substring(DATABASE_ENTRY.length()), readRows(zip));
						}
					}
				} finally {
					zip.close();
				}
				for (String table : JdbcPersistor.TABLES) {
					if (!tables.containsKey(table)) {
						throw new IOException("The backup holds no table " + table + ".");
					}
				}
				DatabaseConfiguration database = database(databaseSpec);
				step(20, "Restoring the database");
				Connection c = database.connect();
				try {
					// Auto-commit is off so all rows are committed together at the end; a failure
					// closes the connection without that commit.
					c.setAutoCommit(false);
					replaceable(c, options);
					JdbcPersistor.createTables(c);
					for (String table : JdbcPersistor.TABLES) {
						step(30, "Restoring the database");
						writeTable(c, table, tables.get(table));
					}
					c.commit();
				} finally {
					c.close();
				}
				File vault = vault(repositorySpec);
				// The vault's old contents are removed before the backup's files are copied in, so
				// the vault ends up holding just the backup's files.
				deleteContents(vault);
				vault.mkdirs();
				zip = new ZipInputStream(new FileInputStream(file));
				try {
					for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
						if (e.getName().startsWith(VAULT_ENTRY)) {
							step(70, "Restoring the vault");
							File target = new File(vault, e.getName().substring(VAULT_ENTRY.length()));
							// Entry names can hold subdirectories, so the parent is made before
							// the copy.
							target.getParentFile().mkdirs();
							Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				} finally {
					zip.close();
				}
				select(database, databaseSpec, vault);
			}
		});
	}

	/** Moves the vault's files to the new directory, which becomes the vault. */
	public void moveRepository(final Attribute[] repositorySpec, Attribute[] options) throws EspException {
		perform("moveRepository", new Operation() {
			public void run() throws Exception {
				File from = SystemManager.getRepositoryDirectory();
				File to = vault(repositorySpec);
				if (!to.isDirectory() && !to.mkdirs()) {
					throw new IOException("Cannot create the vault " + to.getAbsolutePath());
				}
				// Canonical paths match the same directory written two ways; then no file moves
				// and only the preference changes.
				if (!to.getCanonicalFile().equals(from.getCanonicalFile())) {
					List<File> files = files(from);
					for (int i = 0; i < files.size(); i++) {
						// With 4 files the steps show 0, 25, 50 and 75 percent.
						step(100 * i / files.size(), "Moving the vault");
						File target = new File(to, relative(from, files.get(i)));
						target.getParentFile().mkdirs();
						Files.move(files.get(i).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				// A null database leaves the database preferences as they are; only the vault
				// directory is written.
				select(null, null, to);
			}
		});
	}

	private static List<Object[]> readTable(Connection c, String table) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		PreparedStatement p = c.prepareStatement("SELECT * FROM " + table);
		try {
			ResultSet rs = p.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			String[] names = new String[columns];
			for (int i = 0; i < columns; i++) {
				// Row 0 of the list holds the lower-cased column names, which writeTable uses as
				// the insert's column list.
				names[i] = rs.getMetaData().getColumnName(i + 1).toLowerCase();
			}
			rows.add(names);
			while (rs.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} finally {
			p.close();
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	private static List<Object[]> readRows(InputStream in) throws IOException, ClassNotFoundException {
		// The ObjectInputStream is left open, since closing it would close the zip; one list is
		// read per table entry.
		return (List<Object[]>) new ObjectInputStream(in).readObject();
	}

	/** Inserts the rows of a backed-up table; its first row names the columns. */
	private static void writeTable(Connection c, String table, List<Object[]> rows) throws SQLException {
		Object[] names = rows.get(0);
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			marks.append(i == 0 ? "?" : ", ?");
		}
		// Arrays.toString gives "[guid, defname]" for two names, and cutting the brackets leaves
		// the column list, so the statement becomes INSERT INTO t (guid, defname) VALUES (?, ?).
		String columns = Arrays.toString(names);
		PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " (" + columns.substring(1, columns.length() - 1) + ") VALUES ("
				+ marks + ")");
		try {
			// Row 0 is skipped as it holds the names; all the other rows run as one batch.
			for (Object[] row : rows.subList(1, rows.size())) {
				for (int i = 0; i < row.length; i++) {
					p.setObject(i + 1, row[i]);
				}
				p.addBatch();
			}
			p.executeBatch();
		} finally {
			p.close();
		}
	}

	/**
	 * Collects the regular files under a directory, depth first; a path that listFiles cannot list
	 * gives no files.
	 */
	private static List<File> files(File directory) {
		List<File> files = new ArrayList<File>();
		File[] children = directory.listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.isDirectory()) {
					files.addAll(files(f));
				} else {
					files.add(f);
				}
			}
		}
		return files;
	}

	private static String relative(File directory, File file) {
		// Gives the file's path under the directory as a URI path with forward slashes, which is
		// the form of the vault/ entry names and of restore's target paths.
		return directory.toURI().relativize(file.toURI()).getPath();
	}

	/**
	 * Empties a directory depth first, so each subdirectory is already empty when it is deleted;
	 * the directory itself stays.
	 */
	private static void deleteContents(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File f : children) {
				deleteContents(f);
				f.delete();
			}
		}
	}
}
