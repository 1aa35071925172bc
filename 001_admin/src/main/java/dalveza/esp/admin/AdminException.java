/*
 * Holds the checked exception type for admin operations and a catalog of fixed message strings
 * that callers pass as the exception message. Two of the strings carry a {0} placeholder that is
 * meant to be filled with a file path before the message is shown. The rest are used word for
 * word. The four constructors only forward to Exception, so message and cause behave as in the
 * standard class.
 */
package dalveza.esp.admin;

/**
 * A generic error class for signaling the common error messages for administration
 * operations.
 */
public class AdminException extends Exception {
	
	/**
	 * Explicit serial version id for this Serializable subclass of Exception; changing it stops
	 * instances serialized under the old id from being read back.
	 */
	private static final long serialVersionUID = 1L;

	// Logging-Configuration error strings
	public static final String ERR_PARSING_LOGGING_CONF = "Error parsing logging configuration file.";
	/**
	 * The {0} placeholder follows java.text.MessageFormat syntax; if the string is used without
	 * formatting, the braces appear literally in the output.
	 */
	public static final String ERR_NO_LOG_CONF_FILE = "Internal error opening logging configuration file for output (file \"{0}\" may be missing or not writable).";
	public static final String ERR_GENERIC_LOG_CONF = "Internal error accessing logging configuration file.";
	/**
	 * The wording says positive, so a value of zero is reported with this message as well as
	 * negative ones.
	 */
	public static final String ERR_INVALID_MAX_BACKUP_LOGS = "The Retained server log value must be a positive integer.";
	
	public static final String ERR_INVALID_MAX_BACKUPS = "Retained backups must be a positive integer.";
	
	public static final String ERR_INVALID_DIRECTORY = "Value specified is not a valid directory.";
	public static final String ERR_INSUFFICIENT_PRIV = "Insufficient privileges. Cannot write to specified directory.";
	
	// Admin Logging error strings
	public static final String ERR_NO_ADMIN_LOG = "Admin log does not exist.";
	public static final String ERR_READING_ADMIN_FILE = "Could not read the admin log.";
	
	// Server-Configuration error strings
	public static final String ERR_PARSING_SERVER_CONF = "Internal error parsing server configuration file.";
	/**
	 * Uses the same {0} path placeholder as the logging configuration message, here for the server
	 * configuration file.
	 */
	public static final String ERR_NO_SERVER_CONF_FILE = "Internal error opening server configuration file for output (file \"{0}\" may be missing or not writable).";
	public static final String ERR_GENERIC_SERVER_CONF = "Internal error accessing server configuration file.";
	public static final String ERR_NULL_PORT = "Internal error. Port was null in config file.";
	public static final String ERR_SET_STATE = "Error setting the state of the server.";
	public static final String ERR_GET_STATE = "Error retrieving the state of the server.";
	public static final String ERR_SET_AUTOSTART = "Error modifying the autostart setting of the server.";
	public static final String ERR_GET_AUTOSTART = "Error retrieving the autostart setting of the server.";
	// Port error strings
	public static final String ERR_INVALID_PORT = "The port number value must be an integer between 1 and 65535";
	public static final String ERR_PORT_NUMBER_IN_USE = "The port number is already in use";
	public static final String ERR_PORT_BINDING = "Unknown error binding to port";
	
	// State checking error strings
	public static final String ERR_INVALID_LOG_LEVEL = "Specified logging level value is not valid.";
	public static final String ERR_INVALID_SERVER_STATE = "Specified server state value is not valid.";
	public static final String ERR_INVALID_AUTOSTART = "Specified autostart value is not valid.";
	
	/**
	 * Ends with a colon and a space so the underlying error text can be appended directly, as in
	 * ERR_REMOTE_EXCEPTION + e.getMessage().
	 */
	public static final String ERR_REMOTE_EXCEPTION = "An unexpected error has occurred: ";
	
	public static final String ERR_SERVER_NOT_STARTED = "The server must be started in order to perform this operation.";
	
	public static final String ERR_WINDOWS_SVC_NOT_INSTALLED = "The espsvc used to start and stop the server is not installed.";
	
	public static final String ERR_WINDOWS_SVC_NOT_FOUND = "The espsvc binary used to start and stop the server cannot be found.";
	
	public static final String ERR_WINDOWS_ADM_SVC_NOT_FOUND = "The binary used to start and stop the admin server cannot be found.";
	
	// EspAdminFacade Error Codes
	public static final String ERR_NO_BACKUP_SPEC = "No backup spec was specified.";
	
	public static final String ERR_NO_REPO_SPEC = "No repository spec was specified.";
	
	public static final String ERR_NO_DB_SPEC = "No database spec was specified.";
	
	public static final String ERR_NO_OPT_SPEC = "No backup spec was specified.";
	
	public static final String ERR_GENERAL_SPECS = "There was an error parsing the parameters from the properties file.";
	
	/**
	 * The limit is in bytes, not characters, so multibyte names hit it sooner: for example, 32
	 * characters of three UTF-8 bytes each make 96 bytes and exceed 64.
	 */
	public static final String ERR_BONJOUR_NAME = "The server name must be non-null and less than 64 bytes long.";
	
	public static final String ERR_INSUFFICIENT_PRIVS = "Insufficient privileges.";
	
	public static final String ERR_INVALID_CREDENTIALS = "Invalid Credentials.";
	
	public static final String ERR_DB_EXCEPTION = "There was a database error.";
	
	public AdminException() {
		super();
	}
	
	public AdminException(String message) {
		super(message);
	}
	
	public AdminException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Keeps both a user-facing message and the underlying cause, so getMessage returns the catalog
	 * text and the cause stays available for stack traces.
	 */
	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}
}
