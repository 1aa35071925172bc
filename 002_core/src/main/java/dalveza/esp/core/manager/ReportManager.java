package dalveza.esp.core.manager;

import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;

/** Reports over the stored events. */
public class ReportManager {
	private static final ReportManager INSTANCE = new ReportManager();

	public static ReportManager getImplInstance() {
		return INSTANCE;
	}

	public Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException {
		throw new UnsupportedOperationException();
	}

	public static void regenerateReport(Credentials creds, String reportName) throws EspException {
		throw new UnsupportedOperationException();
	}
}
