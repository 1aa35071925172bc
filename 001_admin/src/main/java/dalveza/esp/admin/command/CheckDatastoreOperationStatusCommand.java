/*
 * Fetches a status map for the current datastore operation from the facade and prints it as
 * labelled lines on standard output. The operation line is always printed, and when it equals the
 * none marker the command stops there. Otherwise each other status field is printed only if it is
 * present and non-empty.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import java.util.Map;

import org.apache.commons.chain.Context;

public class CheckDatastoreOperationStatusCommand extends AbstractFacadeCommand {

	/**
	 * Keys into the map returned by the facade; a missing key yields null, which the printing
	 * below treats the same as an empty value.
	 */
	private static final String STATUS_KEY_OPERATION = "esp.status.operation";
	private static final String STATUS_KEY_STATE = "esp.status.state";
	private static final String STATUS_KEY_PROGRESSPERCENT = "esp.status.progress-percent";
	private static final String STATUS_KEY_PROGRESSMESSAGE = "esp.status.progress-message";
	private static final String STATUS_KEY_ERRORMESSAGE = "esp.status.error-message";
	private static final String STATUS_KEY_TIMESTAMP = "esp.status.timestamp";
	
	private static final String STATUS_VALUE_OPERATION_NONE = "esp.status.operation.none";
	@SuppressWarnings("unused")
	private static final String STATUS_VALUE_OPERATION_CREATE = "esp.status.operation.createDatastore";
	@SuppressWarnings("unused")
	private static final String STATUS_VALUE_OPERATION_BACKUP = "esp.status.operation.backupDatastore";
	@SuppressWarnings("unused")
	private static final String STATUS_VALUE_OPERATION_RESTORE = "esp.status.operation.restoreDatastore";
	@SuppressWarnings("unused")
	private static final String STATUS_VALUE_OPERATION_MOVE = "esp.status.operation.moveRepository";
	
	@SuppressWarnings("unused")
	private static final String STATUS_VALUE_STATE_RUNNING = "esp.status.state.running";
	private static final String STATUS_VALUE_STATE_COMPLETE = "esp.status.state.complete";
	private static final String STATUS_VALUE_STATE_CANCELLED = "esp.status.state.cancelled";
	private static final String STATUS_VALUE_STATE_ERROR = "esp.status.state.error";
	/**
	 * Returns true when the facade throws AdminException, which in Commons Chain ends the chain.
	 * After printing a status it returns false, which lets the chain continue.
	 */
	@Override
	public boolean exec(Context context) throws Exception {

		EspAdminFacade facade = new EspAdminFacade();
		Map<String, String> status ;

		try {
			status = facade.checkDatastoreOperationStatus(parameters);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
			return true;
		}
		String operation = status.get(STATUS_KEY_OPERATION);
		String state = status.get(STATUS_KEY_STATE);
		String progressPercent = status.get(STATUS_KEY_PROGRESSPERCENT);
		String progressMessage = status.get(STATUS_KEY_PROGRESSMESSAGE);
		String errorMessage = status.get(STATUS_KEY_ERRORMESSAGE);
		String statusTimeStamp = status.get(STATUS_KEY_TIMESTAMP);
		
		// Printed even when the operation key is missing, in which case string concatenation shows
		// "Current operation: null".
		System.out.println("Current operation: " + operation);
		// With the constant on the left, a null operation does not throw; it simply fails the
		// match and falls through to the field checks.
		if (STATUS_VALUE_OPERATION_NONE.equals(operation)) {
			return false;
		}
		// Only non-empty values are printed.
		if (null != state && !"".equals(state)) {
			System.out.println("State: " + state);
		}
		// Example: a status with state running, percent 40 and empty progress and error messages
		// prints the operation, "State: ..." and "Percentage: 40", and skips both message lines.
		if (null != progressPercent && !"".equals(progressPercent)) {
			System.out.println("Percentage: " + progressPercent);
		}
		if (null != progressMessage && !"".equals(progressMessage)) {
			System.out.println("Progress message: " + progressMessage);
		}
		if (null != errorMessage && !"".equals(errorMessage)) {
			System.out.println("Error message: " + errorMessage);
		}
		if (null != statusTimeStamp && !"".equals(statusTimeStamp)) {
			System.out.println("Timestamp: " + statusTimeStamp);
		}
		return false;
	}
}
