package coldfusion.osgi.services;

import java.sql.Driver;

/** The Oracle driver module. */
public interface OracleDriverService extends DDDatabaseService {
	Driver getDriver() throws Exception;
}
