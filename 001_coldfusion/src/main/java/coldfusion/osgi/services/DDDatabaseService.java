package coldfusion.osgi.services;

import java.sql.Connection;
import java.sql.SQLException;

/** A database driver module: unlocks the embedded connections its driver makes. */
public interface DDDatabaseService {
	boolean isInstanceOfExtEmbeddedConnection(Connection conn);

	void ulockExtEmbeddedConnection(Connection conn) throws SQLException;

	boolean isInstanceOfExtEmbeddedConnectionDB(Connection conn);

	void unlockExtEmbeddedConnectionDB(Connection conn, String id) throws SQLException;
}
