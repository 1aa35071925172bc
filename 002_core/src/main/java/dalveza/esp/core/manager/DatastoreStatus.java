package dalveza.esp.core.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The status of the last datastore operation, kept in a file of the server home so that another
 * process can read it and ask for a cancel.
 */
public class DatastoreStatus {
	public static final String FILE = "data/datastore-status.properties";

	public static final String OPERATION = "esp.status.operation";
	public static final String STATE = "esp.status.state";
	public static final String PROGRESS_PERCENT = "esp.status.progress-percent";
	public static final String PROGRESS_MESSAGE = "esp.status.progress-message";
	public static final String ERROR_MESSAGE = "esp.status.error-message";
	public static final String TIMESTAMP = "esp.status.timestamp";
	static final String CANCEL_REQUESTED = "esp.status.cancel-requested";

	public static final String NONE = "esp.status.operation.none";
	public static final String RUNNING = "esp.status.state.running";
	public static final String COMPLETE = "esp.status.state.complete";
	public static final String ERROR = "esp.status.state.error";
	public static final String CANCELLED = "esp.status.state.cancelled";

	/** The status as it is in the file; operation none when nothing has run. */
	public static synchronized Properties read() {
		Properties status = new Properties();
		try {
			InputStream in = new FileInputStream(FILE);
			try {
				status.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			status.setProperty(OPERATION, NONE);
		}
		return status;
	}

	static synchronized void write(Properties status) {
		status.setProperty(TIMESTAMP, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		new File(FILE).getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(FILE);
			try {
				status.store(out, "datastore operation status");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + FILE + ": " + e, e);
		}
	}

	/** Starts the status of a new operation, e.g. esp.status.operation.backupDatastore. */
	static void start(String operation) {
		Properties status = new Properties();
		status.setProperty(OPERATION, operation);
		status.setProperty(STATE, RUNNING);
		status.setProperty(PROGRESS_PERCENT, "0");
		write(status);
	}

	static void progress(int percent, String message) {
		Properties status = read();
		status.setProperty(PROGRESS_PERCENT, Integer.toString(percent));
		status.setProperty(PROGRESS_MESSAGE, message);
		write(status);
	}

	/** Ends the operation in a final state (complete, error, cancelled). */
	static void end(String state, String errorMessage) {
		Properties status = read();
		status.setProperty(STATE, state);
		status.remove(CANCEL_REQUESTED);
		if (COMPLETE.equals(state)) {
			status.setProperty(PROGRESS_PERCENT, "100");
		}
		if (errorMessage != null) {
			status.setProperty(ERROR_MESSAGE, errorMessage);
		}
		write(status);
	}

	/** Asks the running operation to stop at its next step. */
	public static void requestCancel() {
		Properties status = read();
		if (RUNNING.equals(status.getProperty(STATE))) {
			status.setProperty(CANCEL_REQUESTED, "true");
			write(status);
		}
	}

	static boolean isCancelRequested() {
		return "true".equals(read().getProperty(CANCEL_REQUESTED));
	}
}
