package dalveza.esp.state;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The core server's state, in files of the server home: the running state that the start and stop
 * scripts write ({@value #SERVER_STATE_FILE}), and the access state, normal or standby
 * ({@value #ACCESS_STATE_FILE}).
 */
public class StateManager {
	public static final String SERVER_STATE_FILE = "state/server.state";
	public static final String ACCESS_STATE_FILE = "state/access.state";
	public static final String NORMAL = "normal";
	public static final String STANDBY = "standby";

	private static final StateManager INSTANCE = new StateManager();

	public static StateManager getInstance() {
		return INSTANCE;
	}

	private static String read(String file) throws IOException {
		File f = new File(file);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").trim() : null;
	}

	/** started, stopped, standby (started with standby access)...; stopped when none was written. */
	public String getServerState() {
		try {
			String state = read(SERVER_STATE_FILE);
			if (state == null) {
				return State.Stopped.toString();
			}
			if (State.Started.toString().equals(state) && STANDBY.equals(getServerAccessState())) {
				return State.Standby.toString();
			}
			return state;
		} catch (IOException e) {
			return State.Unknown.toString();
		}
	}

	/** normal or standby, or null when none was written. */
	public String getServerAccessState() throws IOException {
		return read(ACCESS_STATE_FILE);
	}

	public void setServerAccessState(String accessState) throws IOException {
		File f = new File(ACCESS_STATE_FILE);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), accessState.getBytes("UTF-8"));
	}
}
