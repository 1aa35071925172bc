/*
 * An EspException subtype whose four constructors pass straight to EspException's; the cause-only
 * one uses the cause's text as its message.
 */
package dalveza.esp.exception;

public class InsufficientPrivilegesException extends EspException {
	private static final long serialVersionUID = 1L;

	public InsufficientPrivilegesException() {
		super();
	}

	public InsufficientPrivilegesException(String message) {
		super(message);
	}

	public InsufficientPrivilegesException(Throwable cause) {
		super(cause);
	}

	public InsufficientPrivilegesException(String message, Throwable cause) {
		super(message, cause);
	}
}
