package coldfusion.osgi.services;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;

/** The SequeLink (ODBC bridge) driver module. */
public interface SequeLinkDriverService {
	Driver getDriver() throws Exception;

	void setOemId(String id, Connection conn) throws SQLException;
}
