package dalveza.esp.log;

import dalveza.esp.deployment.Manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The admin log: one line per event, the time, a tab and the message, appended to
 * {@value #ADMIN_LOG_NAME} in the logging directory.
 */
public class FileLogging {
	public static final String ADMIN_LOG_NAME = "dalveza.admin.log";

	public static File getAdminLogFile() {
		return new File(Manifest.getDefaultLoggingDirectory(), ADMIN_LOG_NAME);
	}

	public static synchronized void writeToAdminLog(String message) {
		File file = getAdminLogFile();
		file.getParentFile().mkdirs();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				out.write(time + "\t" + message + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("Cannot write the admin log " + file.getAbsolutePath() + ": " + e);
		}
	}
}
