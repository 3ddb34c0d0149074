package coldfusion.server;

import coldfusion.graph.GraphingService;
import coldfusion.osgi.services.DB2DriverService;
import coldfusion.osgi.services.DriverModule;
import coldfusion.osgi.services.InformixDriverService;
import coldfusion.osgi.services.MySQLDriverService;
import coldfusion.osgi.services.OracleDriverService;
import coldfusion.osgi.services.SQLServerDriverService;
import coldfusion.osgi.services.SequeLinkDriverService;
import coldfusion.runtime.RuntimeServiceImpl;

/** Hands out the server's services. */
public class ServiceFactory {
	private static final RuntimeService runtimeService = new RuntimeServiceImpl();
	private static final MailSpoolService mailSpoolService = new MailSpoolService();
	private static PubSubService pubSubService;
	private static StorageService storageService;
	private static FirestoreService firestoreService;
	private static StoreService storeService;
	private static final DebuggingService debuggingService = new DebuggingService();
	private static final SecurityService securityService = new SecurityService();
	private static final LicenseService licenseService = new LicenseService();
	private static GraphingService graphingService;
	private static final ExcelService excelService = new ExcelService();
	private static final MonitoringService monitoringService = new MonitoringService();

	private ServiceFactory() {
	}

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public static MailSpoolService getMailSpoolService() {
		return mailSpoolService;
	}

	/** The Pub/Sub service; made on first call when create is true, else null until then. */
	public static synchronized PubSubService getPubSubService(boolean create) {
		if (pubSubService == null && create)
			pubSubService = new PubSubService();
		return pubSubService;
	}

	/** The storage service; made on first call when create is true, else null until then. */
	public static synchronized StorageService getStorageService(boolean create) {
		if (storageService == null && create)
			storageService = new StorageService();
		return storageService;
	}

	/** The Firestore service; made on first call when create is true, else null until then. */
	public static synchronized FirestoreService getFirestoreService(boolean create) {
		if (firestoreService == null && create)
			firestoreService = new FirestoreService();
		return firestoreService;
	}

	/** The object-store service; made on first call when create is true, else null until then. */
	public static synchronized StoreService getStoreService(boolean create) {
		if (storeService == null && create)
			storeService = new StoreService();
		return storeService;
	}

	public static DebuggingService getDebuggingService() {
		return debuggingService;
	}

	public static SQLServerDriverService getSqlServerDriverService(boolean required) {
		return new DriverModule("macromedia.jdbc.sqlserver.SQLServerDriver");
	}

	public static DB2DriverService getDb2DriverService(boolean required) {
		return new DriverModule("macromedia.jdbc.db2.DB2Driver");
	}

	public static InformixDriverService getInformixDriverService(boolean required) {
		return new DriverModule("macromedia.jdbc.informix.InformixDriver");
	}

	public static OracleDriverService getOracleDriverService(boolean required) {
		return new DriverModule("macromedia.jdbc.oracle.OracleDriver");
	}

	public static MySQLDriverService getMySQLDriverService(boolean required) {
		return new DriverModule("macromedia.jdbc.mysql.MySQLDriver");
	}

	public static SequeLinkDriverService getSequelinkService(boolean required) {
		return new DriverModule("macromedia.jdbc.sequelink.SequeLinkDriver");
	}

	public static SecurityService getSecurityService() {
		return securityService;
	}

	public static LicenseService getLicenseService() {
		return licenseService;
	}

	public static ExcelService getExcelService() {
		return excelService;
	}

	/** The chart drawing service, started on first use when create is true; null when not started. */
	public static synchronized GraphingService getNewGraphingService(boolean create) {
		if (graphingService == null && create)
			graphingService = new GraphingService();
		return graphingService;
	}

	public static MonitoringService getMonitoringService() {
		return monitoringService;
	}

	/** A service the server does not run. */
	public static class ServiceNotAvailableException extends coldfusion.runtime.ApplicationException {
		private static final long serialVersionUID = 1L;
	}
}
