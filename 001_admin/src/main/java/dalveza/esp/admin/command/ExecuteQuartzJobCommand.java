/*
 * Runs the job whose class name is given by the executejob option by passing it, with the
 * credentials, to the facade. Errors are printed and the command always returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class ExecuteQuartzJobCommand extends AbstractFacadeCommand {

	public static final String JOB_NAME = "executejob";

	@Override
	boolean exec(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		String jobClassName = (String) context.get(JOB_NAME);
		try {
			facade.executeJob(parameters, jobClassName);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
		}
		return false;
	}
}
