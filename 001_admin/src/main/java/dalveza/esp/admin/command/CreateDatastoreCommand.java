/*
 * Recreates the datastore through the facade after the user confirms, unless force is set.
 * Repository and database specs come from the optional properties file.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.chain.Context;

public class CreateDatastoreCommand extends AbstractFacadeCommand {
	
	private static final String PROPERTIES_KEY = "properties";
	
	public boolean exec(Context context) throws Exception {
		
		// The prompt repeats until the trimmed input is y or n in either case. End of input or a
		// read error counts as no, so piped input without a y never proceeds.
		if (!force) {
			System.out.println("This operation will delete the current datastore. Are you sure you want to continue? (y/n)");
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			try {
				String line = "";
				while (line != null) {
					line = br.readLine();
					// End of input: treat as a refusal.
					if (line == null) {
						return false;
					}
					line = line.trim();
					if (line.equalsIgnoreCase("y")) {
						break;
					} else if (line.equalsIgnoreCase("n")) {
						return false;
					} else {
						System.out.println("Please enter either 'y' or 'n'.");
					}
				}
			} catch (IOException ioe) {
				System.err.println("Error reading input.");
				return false;
			}
		}

		String properties = (String) context.get(PROPERTIES_KEY);
		if (null != properties) {
			// Both specs come from the same file. The options list is filled only on the first
			// call, so option keys are read once.
			addPropertiesToParameters(properties, EspAdminFacade.SpecType.repository);
			addPropertiesToParameters(properties, EspAdminFacade.SpecType.database);
		}
		EspAdminFacade facade = new EspAdminFacade();
		try {
			facade.createDatastore(parameters);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
		}
		return false;
	}
}
