package coldfusion.osgi.services;

import java.sql.Driver;

/** The DB2 driver module. */
public interface DB2DriverService extends DDDatabaseService {
	Driver getDriver() throws Exception;
}
