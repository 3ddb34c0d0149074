package coldfusion.osgi.services;

import java.sql.Driver;

/** The SQLServer driver module. */
public interface SQLServerDriverService extends DDDatabaseService {
	Driver getDriver() throws Exception;
}
