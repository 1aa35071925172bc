/*
 * Checked exception with the same four constructors as AdminException but no message catalog; each
 * constructor only forwards to Exception.
 */
package dalveza.esp.admin;

public class AdminInternalException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public AdminInternalException() {
		super();
	}
	
	public AdminInternalException(String message) {
		super(message);
	}
	
	public AdminInternalException(Throwable cause) {
		super(cause);
	}
	
	public AdminInternalException(String message, Throwable cause) {
		super(message, cause);
	}
}
