/*
 * Static wrappers send the core service's messages to one shared log4j Logger, so callers need no
 * logger of their own; isInfoEnabled lets a caller skip building an info message that would be
 * dropped.
 */
package dalveza.esp.core.util;

import org.apache.log4j.Logger;

/** The core service's log: log4j category {@value #CATEGORY}. */
public class CoreServiceLog {
	public static final String CATEGORY = "dalveza.esp.core";

	/**
	 * Fetched once at class load; log4j hands back the same logger for a category name, so its
	 * configured level applies here.
	 */
	private static final Logger LOG = Logger.getLogger(CATEGORY);

	public static boolean isInfoEnabled() {
		return LOG.isInfoEnabled();
	}

	public static void debug(String message) {
		LOG.debug(message);
	}

	public static void debug(String message, Throwable t) {
		LOG.debug(message, t);
	}

	public static void info(String message) {
		LOG.info(message);
	}

	public static void warn(String message) {
		LOG.warn(message);
	}

	public static void warn(String message, Throwable t) {
		LOG.warn(message, t);
	}

	public static void error(String message, Throwable t) {
		LOG.error(message, t);
	}
}
