/*
 * Keeps string preferences in one properties file. The whole file is re-read on each lookup and
 * rewritten on each change, so every instance sees what the last change saved. Reads and changes
 * share one class-wide lock, so one change's load, edit and save cannot interleave with another
 * change in this process.
 */
package dalveza.esp.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The server's preferences: a properties file in the server home, saved on every change.
 */
public class PreferencesManager {
	/**
	 * A relative path, so it is resolved against the process's working directory.
	 */
	public static final String PREFERENCES_FILE = "resources/preferences.properties";

	private static final Object LOCK = new Object();

	public String getDefaultPreference(String key) {
		return load().getProperty(key);
	}

	public void addDefaultPreference(String key, String value) {
		change(key, value);
	}

	public void removeDefaultPreference(String key) {
		change(key, null);
	}

	/** Sets (or with a null value removes) a preference and saves the file. */
	private void change(String key, String value) {
		// The same lock is taken again inside load(), which is allowed because Java monitors are
		// reentrant.
		synchronized (LOCK) {
			Properties properties = load();
			if (value == null) {
				properties.remove(key);
			} else {
				properties.setProperty(key, value);
			}
			try {
				OutputStream out = new FileOutputStream(PREFERENCES_FILE);
				try {
					properties.store(out, "ESP server preferences");
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot save " + new File(PREFERENCES_FILE).getAbsolutePath() + ": " + e, e);
			}
		}
	}

	/**
	 * A missing or unreadable file gives empty properties, so a lookup then returns null instead
	 * of failing.
	 */
	private Properties load() {
		Properties properties = new Properties();
		synchronized (LOCK) {
			try {
				InputStream in = new FileInputStream(PREFERENCES_FILE);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// no preferences yet
			}
		}
		return properties;
	}
}
