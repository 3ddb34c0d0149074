package coldfusion.osgi.services;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;

/**
 * A database driver module as ServiceFactory hands it out: installed when its driver class is on the class path.
 * No OEM licence is held here, so the unlock of a connection always refuses.
 */
public class DriverModule implements SQLServerDriverService, DB2DriverService, InformixDriverService,
		OracleDriverService, MySQLDriverService, SequeLinkDriverService {
	private final String driverClass;

	public DriverModule(String driverClass) {
		this.driverClass = driverClass;
	}

	public Driver getDriver() throws Exception {
		return (Driver) Class.forName(driverClass).getDeclaredConstructor().newInstance();
	}

	public boolean isInstanceOfExtEmbeddedConnection(Connection conn) {
		return true;
	}

	public void ulockExtEmbeddedConnection(Connection conn) throws SQLException {
		refuse();
	}

	public boolean isInstanceOfExtEmbeddedConnectionDB(Connection conn) {
		return false;
	}

	public void unlockExtEmbeddedConnectionDB(Connection conn, String id) throws SQLException {
		refuse();
	}

	public void setOemId(String id, Connection conn) throws SQLException {
		refuse();
	}

	private void refuse() throws SQLException {
		throw new SQLException("No licence for the embedded connections of " + driverClass);
	}
}
