/*
 * Passes the serial number from the deleteserialnumber option and the credentials to the facade
 * for removal. When the option is absent, null is passed on unchanged. Errors are printed and the
 * result is always false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class DeleteSerialNumberCommand extends AbstractFacadeCommand {

	public static final String DELETE_SERIAL_OPTION = "deleteserialnumber";
	
	boolean exec(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		String sn = (String) context.get(DELETE_SERIAL_OPTION);
		try {
			facade.deleteSerialNumber(parameters, sn);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
		}
		return false;
	}
}
