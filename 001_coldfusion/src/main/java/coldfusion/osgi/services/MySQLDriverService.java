package coldfusion.osgi.services;

import java.sql.Driver;

/** The MySQL driver module. */
public interface MySQLDriverService extends DDDatabaseService {
	Driver getDriver() throws Exception;
}
