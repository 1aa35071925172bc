/*
 * Loads every property from the optional properties file as raw parameters and asks the facade to
 * convert LDAP users. An AdminException is printed and returns true, ending the chain, while
 * success returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class ConvertLDAPUsersCommand extends AbstractFacadeCommand {

	private static final String PROPERTIES_KEY = "properties";

	@Override
	public boolean exec(Context context) throws Exception {
		String properties = (String) context.get(PROPERTIES_KEY);
		if (null != properties) {
			addPropertiesToParameters(properties);
		}
		EspAdminFacade facade = new EspAdminFacade();
		try {
			facade.convertLDAPUsers(parameters);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
			return true;
		}
		return false;
	}
}
