package dalveza.esp.core.util;

import dalveza.esp.log.FileLogging;

/** Words the events an administrator cares about and writes them to the admin log. */
public class AdminLog {

	public static void logUserLoggedOn(String userName, String ipAddress) {
		FileLogging.writeToAdminLog("User " + userName + " logged on from " + ipAddress + ".");
	}

	public static void logUserLoggedOff(String userName) {
		FileLogging.writeToAdminLog("User " + userName + " logged off.");
	}

	/** @param detail what was created, or null */
	public static void logDatastoreCreation(String detail) {
		FileLogging.writeToAdminLog("Datastore created" + (detail == null ? "." : ": " + detail));
	}

	/** @param detail the operation cancelled, or null */
	public static void logDatastoreOperationCancelled(String detail) {
		FileLogging.writeToAdminLog("Datastore operation cancelled" + (detail == null ? "." : ": " + detail));
	}

	public static void logBackupDirectoryChanged(String directory) {
		FileLogging.writeToAdminLog("Backup directory changed to " + directory + ".");
	}

	public static void logBackupScheduleChanged(String schedule) {
		FileLogging.writeToAdminLog("Backup schedule changed to " + schedule + ".");
	}

	public static void logMaxBackupChange(int numberOfBackups) {
		FileLogging.writeToAdminLog("Maximum number of backups changed to " + numberOfBackups + ".");
	}
}
