/*
 * Passes the serial number given with the addserialnumber option, together with the credentials
 * from setup, to the facade. Failures are printed, and the command always returns false so the
 * chain continues.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class AddSerialNumberCommand extends AbstractFacadeCommand {

	public static final String ADD_SERIAL_OPTION = "addserialnumber";
	
	boolean exec(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		String sn = (String) context.get(ADD_SERIAL_OPTION);
		try {
			facade.addSerialNumber(parameters, sn);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
		}
		return false;
	}
}
