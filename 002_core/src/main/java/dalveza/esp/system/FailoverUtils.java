package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

/** Whether this server is the backup of a fail-over pair (the preference {@value #BACKUP}). */
public class FailoverUtils {
	public static final String BACKUP = "esp.failover.backup";

	public static boolean isConfiguredForBackup() {
		return "true".equals(new PreferencesManager().getDefaultPreference(BACKUP));
	}
}
