package dalveza.esp.exception;

import java.rmi.RemoteException;

/**
 * The base of the product's checked errors. A RemoteException, so that facade methods declaring
 * only RemoteException can pass it on.
 */
public class EspException extends RemoteException {
	private static final long serialVersionUID = 1L;

	public EspException() {
		super();
	}

	public EspException(String message) {
		super(message);
	}

	public EspException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}

	public EspException(String message, Throwable cause) {
		super(message, cause);
	}
}
