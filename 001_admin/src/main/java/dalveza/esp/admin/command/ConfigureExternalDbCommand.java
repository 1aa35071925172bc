/*
 * Configures an external database through the facade from the database spec and option keys in the
 * file named by the required properties option. Without that option it prints a usage message and
 * returns before reaching the facade. The boolean from addPropertiesToParameters is not consulted,
 * so for a missing file the error is printed and the facade is still called with the credentials
 * alone.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class ConfigureExternalDbCommand extends AbstractFacadeCommand {

	private static final String PROPERTIES_KEY = "properties";
	
	@Override
	public boolean exec(Context context) throws Exception {

		String properties = (String) context.get(PROPERTIES_KEY);

		if (null != properties) {
			addPropertiesToParameters(properties, EspAdminFacade.SpecType.database);
		} else {
			System.err
					.println("You must specifiy a properties file via the -properties option.");
			return false;
		}

		EspAdminFacade facade = new EspAdminFacade();

		try {
			facade.configureExternalDb(parameters);
		} catch (AdminException ae) {
			System.err.println(ae.getMessage());
		}

		return false;
	}
}
