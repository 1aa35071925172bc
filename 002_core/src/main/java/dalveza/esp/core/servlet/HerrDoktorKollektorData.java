package dalveza.esp.core.servlet;

/**
 * Server activity figures: how many facade calls ran, how many run now, and the time spent in
 * them.
 */
public class HerrDoktorKollektorData {
	private static final ThreadLocal<Long> ENTER_TIME = new ThreadLocal<Long>();

	private static long calls;
	private static int active;
	private static long totalMillis;
	private static long lastCallTime;

	public static synchronized void setEjbEnterTime() {
		ENTER_TIME.set(System.currentTimeMillis());
		active++;
	}

	public static synchronized void setEjbExitTime() {
		long now = System.currentTimeMillis();
		Long entered = ENTER_TIME.get();
		ENTER_TIME.remove();
		active--;
		calls++;
		lastCallTime = now;
		if (entered != null) {
			totalMillis += now - entered;
		}
	}
}
