/*
 * LicenseManager throws it with INVALID_SERIAL for each serial number added or deleted;
 * constructors forward to EspException.
 */
package dalveza.esp.exception;

public class SerialNumberException extends EspException {
	private static final long serialVersionUID = 1L;

	public SerialNumberException() {
		super();
	}

	public SerialNumberException(String message) {
		super(message);
	}

	public SerialNumberException(Throwable cause) {
		super(cause);
	}

	public SerialNumberException(String message, Throwable cause) {
		super(message, cause);
	}
}
