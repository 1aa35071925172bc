/*
 * Asks the facade to cancel the current datastore operation using only the credentials from setup,
 * prints any AdminException, and always returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class CancelDatastoreOperationCommand extends AbstractFacadeCommand {

	@Override
	public boolean exec(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		try {
			facade.cancelDatastoreOperation(parameters);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
		}
		return false;
	}
}
