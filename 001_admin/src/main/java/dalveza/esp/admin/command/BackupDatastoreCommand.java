/*
 * Runs a datastore backup through the facade. When the properties option is given, it first loads
 * the backup spec and any option keys from that file; without it, only the credentials are passed.
 * Errors are printed and the result is always false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class BackupDatastoreCommand extends AbstractFacadeCommand {

	private static final String PROPERTIES_KEY = "properties";
	
	public boolean exec(Context context) throws Exception {
		String properties = (String) context.get(PROPERTIES_KEY);
		if (null != properties) {
			addPropertiesToParameters(properties, EspAdminFacade.SpecType.backup);
		}
		EspAdminFacade facade = new EspAdminFacade();
		try {
			facade.backupDatastore(parameters);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
		}
		return false;
	}
}
