/*
 * An unchecked error whose type reports "Database"; it may wrap the throwable that caused it.
 */
package coldfusion.runtime;

/** The "Database" error type. */
public class DatabaseException extends NeoException {
	private static final long serialVersionUID = 1L;

	public DatabaseException() {
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}

	public String getType() {
		return "Database";
	}
}
