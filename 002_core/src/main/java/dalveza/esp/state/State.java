package dalveza.esp.state;

/** The states of the core server; each is named by its lower-case name. */
public enum State {
	Started, Stopped, Standby, Starting, Stopping, Unknown;

	/** The state of that lower-case name, or null. */
	public static State getState(String name) {
		for (State s : values()) {
			if (s.toString().equals(name)) {
				return s;
			}
		}
		return null;
	}

	public String toString() {
		return name().toLowerCase();
	}
}
