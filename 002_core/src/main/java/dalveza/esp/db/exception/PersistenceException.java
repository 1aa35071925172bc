/*
 * Wraps datastore failures in the product's checked exception type; the two-argument constructor
 * keeps the underlying cause.
 */
package dalveza.esp.db.exception;

import dalveza.esp.exception.EspException;

/** A failure of the datastore. */
public class PersistenceException extends EspException {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
