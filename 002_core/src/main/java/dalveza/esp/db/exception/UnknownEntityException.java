/*
 * Extends PersistenceException, so any handler of datastore failures also catches an unmatched
 * lookup.
 */
package dalveza.esp.db.exception;

/** No stored entity matches. */
public class UnknownEntityException extends PersistenceException {
	private static final long serialVersionUID = 1L;

	public UnknownEntityException(String message) {
		super(message);
	}
}
