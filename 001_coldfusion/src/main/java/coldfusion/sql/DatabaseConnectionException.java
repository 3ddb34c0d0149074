package coldfusion.sql;

import coldfusion.runtime.DatabaseException;

/** No connection to the database could be made in time. */
public class DatabaseConnectionException extends DatabaseException {
	private static final long serialVersionUID = 1L;

	public DatabaseConnectionException() {
	}

	public DatabaseConnectionException(Throwable cause) {
		super(cause);
	}
}
