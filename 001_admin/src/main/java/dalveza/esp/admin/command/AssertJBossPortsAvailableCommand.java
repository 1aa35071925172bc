/*
 * Checks through the facade that the required ports are free. On an AdminException it writes the
 * message to the admin log and ends the JVM with exit code 3; otherwise it returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.log.FileLogging;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class AssertJBossPortsAvailableCommand implements Command {

	/**
	 * Process exit status used when the port check fails, so a calling script can tell this
	 * failure apart.
	 */
	public static int EXIT_CODE = 3;
	
	public boolean execute(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		try {
			facade.assertJBossPortsAvailable();
		} catch (AdminException e) {
			FileLogging.writeToAdminLog(e.getMessage());
			// Exit with a distinct code so the caller can detect the failure.
			System.exit(EXIT_CODE);
		}
		return false;
	}
}
