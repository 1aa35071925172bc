/*
 * A distinct EspException subtype that callers can catch apart from other errors; given only a
 * cause, its message is String.valueOf(cause).
 */
package dalveza.esp.exception;

public class InvalidCredentialsException extends EspException {
	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException() {
		super();
	}

	public InvalidCredentialsException(String message) {
		super(message);
	}

	public InvalidCredentialsException(Throwable cause) {
		super(cause);
	}

	public InvalidCredentialsException(String message, Throwable cause) {
		super(message, cause);
	}
}
