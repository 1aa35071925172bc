/*
 * Triggers a directory service update through the facade with only the credentials from setup,
 * prints any AdminException, and always returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class DirectorySynchronizeCommand extends AbstractFacadeCommand {

	@Override
	boolean exec(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		try {
			facade.directoryServiceUpdate(parameters);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
		}
		return false;
	}
}
