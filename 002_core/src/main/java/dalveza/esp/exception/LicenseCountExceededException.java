/*
 * Its constructors only forward to EspException; being a RemoteException, it can leave any facade
 * method that declares RemoteException.
 */
package dalveza.esp.exception;

public class LicenseCountExceededException extends EspException {
	private static final long serialVersionUID = 1L;

	public LicenseCountExceededException() {
		super();
	}

	public LicenseCountExceededException(String message) {
		super(message);
	}

	public LicenseCountExceededException(Throwable cause) {
		super(cause);
	}

	public LicenseCountExceededException(String message, Throwable cause) {
		super(message, cause);
	}
}
