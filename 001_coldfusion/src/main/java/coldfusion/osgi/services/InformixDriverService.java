package coldfusion.osgi.services;

import java.sql.Driver;

/** The Informix driver module. */
public interface InformixDriverService extends DDDatabaseService {
	Driver getDriver() throws Exception;
}
