/*
 * Registers one JDBC driver with DriverManager that accepts jdbc:macromedia: and jdbc:sequelink:
 * URLs and forwards each connection to a vendor driver chosen by substrings of the URL. connect
 * gets the vendor driver from a ServiceFactory driver service and caches it in an instance field.
 * It then rewrites the URL, connects, and unlocks the new connection with an ID that the static
 * setters must have stored beforehand. getPropertyInfo shares the cached fields but loads drivers
 * by class name. A failure to get a driver becomes an SQLException naming the module and the path
 * of the cfpm script under the server root's bin directory.
 */
package macromedia.jdbc;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.osgi.services.DB2DriverService;
import coldfusion.osgi.services.DDDatabaseService;
import coldfusion.osgi.services.InformixDriverService;
import coldfusion.osgi.services.MySQLDriverService;
import coldfusion.osgi.services.OracleDriverService;
import coldfusion.osgi.services.SQLServerDriverService;
import coldfusion.osgi.services.SequeLinkDriverService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.RB;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * A simple wrapper for the various Macromedia JDBC drivers.  This class allows
 * us to have just one driver on the classpath and use a JDBC URL that indicates
 * the DB of choice to determine what to pass off to.
 */
public class MacromediaDriver implements Driver
{

   /**
    * Declared before the registration block below, because static initializers run in textual
    * order and that block's error path reads messages.
    */
   private static ResourceBundle messages = ResourceBundle.getBundle("macromedia/jdbc/resource");

	/**
	 * These IDs are shared by every instance and each starts empty. connect throws
	 * InvalidLicenseException for a vendor whose ID is still empty, so the matching setter must
	 * run before the first connect to that vendor.
	 */
	private static String sqlserverID = "";
	private static String oracleID = "";
	private static String informixID = "";
	private static String db2ID = "";
	private static String sequeLinkID = "";
	private static String mySQLID = "";

	/**
	 * Vendor drivers are cached lazily by both connect and getPropertyInfo. slAccess and slSocket
	 * are kept apart even though both come from the SequeLink service or class.
	 */
	private Driver sql;
	private Driver db2;
	private Driver informix;
	private Driver oracle;
	private Driver slAccess;
	private Driver slSocket;
	private Driver mysql;
	/**
	 * Overwritten by every call to connect that gets past the driver lookup. The version getters
	 * report these values, so they stay 0 until that first happens.
	 */
	private String driverClassName;
	private int majorVersion;
	private int minorVersion;

	/**
	 * Compared with the class name of the chosen driver to pick the step taken after connecting,
	 * and loaded by name in getPropertyInfo.
	 */
	static final String SQLSERVER_DRIVER = "macromedia.jdbc.sqlserver.SQLServerDriver";
	static final String DB2_DRIVER = "macromedia.jdbc.db2.DB2Driver";
	static final String INFORMIX_DRIVER = "macromedia.jdbc.informix.InformixDriver";
	static final String ORACLE_DRIVER = "macromedia.jdbc.oracle.OracleDriver";
	static final String MYSQL_DRIVER = "macromedia.jdbc.mysql.MySQLDriver";
	static final String SEQUELINK_DRIVER = "macromedia.jdbc.sequelink.SequeLinkDriver";

	/**
	 * Maps the database segment of a URL to the module name reported when no driver can be
	 * obtained; names missing from the map are reported unchanged.
	 */
	public static Map<String, String> driverNamesMapping = new HashMap<>();

	static {
		driverNamesMapping.put("sequelink", "odbc");
		driverNamesMapping.put("derby", "derby");
		driverNamesMapping.put("oracle", "oracle");
		driverNamesMapping.put("mysql", "mysql");
		driverNamesMapping.put("sqlserver", "sqlserver");
		driverNamesMapping.put("db2", "db2");
		driverNamesMapping.put("postgresql", "postgresql");
	}

	public static void setSQLServerID(String newID) { sqlserverID = newID; }

	public static void setOracleID(String newID) { oracleID = newID; }

	public static void setInformixID(String newID) { informixID = newID; }

	public static void setDB2ID(String newID) { db2ID = newID; }

	public static void setSequeLinkID(String newID) { sequeLinkID = newID; }

	public static void setMySQLID(String newID) { mySQLID = newID; }

	static
	{
			try {
					// Registering makes DriverManager offer URLs to this driver once the class is
					// initialized. A failure is rethrown unchecked, so class initialization itself
					// fails.
					DriverManager.registerDriver(new MacromediaDriver());
			}
			catch (SQLException sqle) {
					throw new RuntimeException(messages.getString("MacromediaDriver.RegisterFail")+" "+sqle.getMessage());
			}
	}

	public MacromediaDriver() {
			super();
	}

	/**
	 * Picks the underlying driver from the URL and connects through it.
	 * 
	 * @return connection to database, or null if the URL is not handled here
	 */
	public Connection connect(String url, Properties info) throws SQLException, DriverNotSupportedException {

			// info is null surprisingly often
			if (info == null)
					info = new Properties();

			// We should always be embedded for now.
			info.setProperty("embedded", "true");
			Driver driver;
			ClassLoader classLoader = ServerlessUtil.isLambdaEnv() ? BootstrapClassLoader.instance() : MacromediaDriver.class.getClassLoader();
			try {
	
				// If trying to Connect using macromedia:sqlserver
				if (url.indexOf("macromedia:sql") != -1) {
					// Branches are tested in order and the first substring match wins. The service
					// is fetched on every call, before the cache check, and any exception from it
					// or from getDriver reaches the general catch below.
					SQLServerDriverService driverSvc = ServiceFactory.getSqlServerDriverService(true);
					if (sql == null) {
						sql = driverSvc.getDriver();
					}
					// driver is this call's own; the last connect decides what the version getters
					// report.
					driver = sql;
				}

				// If Trying to Connect using macromedia:db2
				else if (url.indexOf("macromedia:db2") != -1) {
						DB2DriverService driverSvc = ServiceFactory.getDb2DriverService(true);
						if (db2 == null) {
							db2 = driverSvc.getDriver();
						}
						driver = db2;
				}

				// If trying to connect to Informix via macromedia:informix:...
				else if (url.indexOf("macromedia:inf") != -1) {
						InformixDriverService driverSvc = ServiceFactory.getInformixDriverService(true);
						if (informix == null) {
							informix = driverSvc.getDriver();
						}
						driver = informix;
				}

				// If trying to Connect using macromedia:oracle:...
				else if (url.indexOf("macromedia:oracle") != -1) {
						OracleDriverService driverSvc = ServiceFactory.getOracleDriverService(true);
						if (oracle == null) {
							oracle = driverSvc.getDriver();
						}
						driver = oracle;
				}

				else if (url.indexOf("macromedia:mysql") != -1) {
						MySQLDriverService driverSvc = ServiceFactory.getMySQLDriverService(true);
						if (mysql == null) {
							mysql = driverSvc.getDriver();
						}
						driver = mysql;
				}

				else if (url.indexOf("jdbc:sequelink:msaccess") != -1) {
						SequeLinkDriverService driverSvc = ServiceFactory.getSequelinkService(true);
						// Drop the "msaccess" segment to get the plain sequelink URL
						url = url.substring(0,"jdbc:sequelink:".length()-1) +
							url.substring("jdbc:sequelink:msaccess:".length()-1,url.length());
						// Both lengths minus one keep "jdbc:sequelink" without its colon and
						// resume at the colon after msaccess, so jdbc:sequelink:msaccess:x becomes
						// jdbc:sequelink:x.
						if (slAccess == null) {
							slAccess = driverSvc.getDriver();
						}
						driver = slAccess;
				}
				else if (url.indexOf("jdbc:sequelink:odbcsocket") != -1) {
						SequeLinkDriverService driverSvc = ServiceFactory.getSequelinkService(true);
						// Drop the "odbcsocket" segment to get the plain sequelink URL
						url = url.substring(0,"jdbc:sequelink:".length()-1) +
							url.substring("jdbc:sequelink:odbcsocket:".length()-1,url.length());
						// The same splice applies here, turning jdbc:sequelink:odbcsocket:x into
						// jdbc:sequelink:x.
						if (slSocket == null) {
							slSocket = driverSvc.getDriver();
						}
						driver = slSocket;
				}
				else if (url.indexOf("macromedia:syb") != -1) {
					// No driver is currently available for Sybase, just return a unique exception
					throw new DriverNotSupportedException("Sybase"); 
				}	
				else
						// Return null if this is not a macromedia database
						return null;
			} 
			catch (DriverNotSupportedException driverNotSuppExc) {
				// Rethrown unchanged so the Sybase case is not turned into the missing-module
				// message by the general catch.
				throw driverNotSuppExc;
			}
			catch (Exception e) {
				String dbDriverName = "";
				String[] urlSplits = url.split(":");
				if (url.startsWith("jdbc:macromedia") && urlSplits.length > 2) {
					dbDriverName = urlSplits[2];
				} else if (url.startsWith("jdbc:") && urlSplits.length > 1) {
					dbDriverName = urlSplits[1];
				}

				String dbDriverModuleName = driverNamesMapping.get(dbDriverName);
				if (dbDriverModuleName == null) {
					dbDriverModuleName = dbDriverName;
				}

				// The script name follows the host OS, and backslashes in the root dir become
				// forward slashes in the reported path.
				String scriptName = "cfpm.bat";
				if (!SystemInfo.isWindows()) {
					scriptName = "cfpm.sh";
				}
				String scriptPath = ServiceFactory.getRuntimeService().getRootDir().replace("\\", "/") + "/bin/" + scriptName;
				throw new SQLException(RB.getString(this, "JDBCPool.noModule", dbDriverModuleName, scriptPath));
			}

			// Store the version numbers since they are sometimes used by applications and tools.
			majorVersion = driver.getMajorVersion();
			minorVersion = driver.getMinorVersion();
			driverClassName = driver.getClass().getName();
			if (!driverClassName.equals(SEQUELINK_DRIVER))
				url = fixURL(url);

			Connection conn = driver.connect(url, info);
			// The step after connecting is chosen by the driver's class name, not by the URL. A
			// class matching none of these constants gets no extra step, and its connection is
			// returned as is.
			if ( driverClassName.equals(SQLSERVER_DRIVER)) {
				unlock(ServiceFactory.getSqlServerDriverService(true),sqlserverID, conn);
			}
			else if ( driverClassName.equals(ORACLE_DRIVER)) {
					unlock(ServiceFactory.getOracleDriverService(true),oracleID, conn);
			}
			else if ( driverClassName.equals(MYSQL_DRIVER)) {
					unlock(ServiceFactory.getMySQLDriverService(true),mySQLID, conn);
			}
			else if ( driverClassName.equals(INFORMIX_DRIVER)) {
					unlock(ServiceFactory.getInformixDriverService(true),informixID, conn);
			}
			else if ( driverClassName.equals(DB2_DRIVER)) {
				unlock(ServiceFactory.getDb2DriverService(true),db2ID, conn);
			}
			else if ( driverClassName.equals(SEQUELINK_DRIVER)) {
				if (sequeLinkID.length() == 0) {
					System.out.println("THROW EXCEPTION IN MACRDRIVER....");
					throw (new InvalidLicenseException());
				}
				setOemId( sequeLinkID, conn );
			}
			return conn;
	}

	/**
	 * Requires a non-empty ID, else throws the unchecked InvalidLicenseException, then hands the
	 * ID and connection to the SequeLink service.
	 */
	private void setOemId (final String id, Connection conn) throws SQLException {
		if (id.length() == 0) {
			throw (new InvalidLicenseException());
		} else {
			ServiceFactory.getSequelinkService(true).setOemId(id, conn);
		}
	}

	/**
	 * An empty ID throws first. Otherwise the service decides which of two embedded-connection
	 * kinds conn is: the first is unlocked without the ID, the second with it, and a connection of
	 * neither kind is left as it is.
	 */
	private void unlock(final DDDatabaseService ddDatabaseService, final String id, final Connection conn)  throws SQLException {
		if (id.length() == 0) {
			throw (new InvalidLicenseException());
		} else {
			if (ddDatabaseService.isInstanceOfExtEmbeddedConnection(conn)) {
				// With a security manager installed, the call runs inside doPrivileged, so
				// permission checks stop at this class's protection domain instead of covering the
				// callers' stack.
				if (System.getSecurityManager()==null) {
					ddDatabaseService.ulockExtEmbeddedConnection(conn);
				} else {
					try {
						AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
								public Object run() throws Exception {
										ddDatabaseService.ulockExtEmbeddedConnection(conn);
										return null;
								}
						});
					} catch (PrivilegedActionException ex) {
						  // run() may throw any Exception. Runtime ones are rethrown unchanged,
						  // and the rest are cast to SQLException to fit this method's throws
						  // clause.
						  Exception e = ex.getException();
						  if (e instanceof RuntimeException) {
						      throw (RuntimeException)e;
								} else {
								throw (SQLException)e;
								}
					}
				}
			}
			else if (ddDatabaseService.isInstanceOfExtEmbeddedConnectionDB(conn)) {
				if (System.getSecurityManager()==null) {
					ddDatabaseService.unlockExtEmbeddedConnectionDB(conn, id);
				} else {
					try {
						AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
								public Object run() throws Exception {
									ddDatabaseService.unlockExtEmbeddedConnectionDB(conn, id);
									return null;
								}
						});
					} catch (PrivilegedActionException ex) {
						  Exception e = ex.getException();
						  if (e instanceof RuntimeException) {
						      throw (RuntimeException)e;
								} else {
								throw (SQLException)e;
								}
					}
				}
			}
		}
	}

	/**
	 * Unchecked, so it leaves connect without appearing in its throws clause. Being an inner
	 * class, it can only be created from instance methods.
	 */
	class InvalidLicenseException extends UnsupportedOperationException {
		public InvalidLicenseException() {
			super(messages.getString("MacromediaDriver.NoLicense"));
		 
		}
	}

	/**
	 * This is a prefix test only. connect matches by substring, so an accepted URL can still fail
	 * there: jdbc:macromedia:sybase throws DriverNotSupportedException, and a URL naming no known
	 * vendor gets null.
	 */
	public boolean acceptsURL(String url) throws SQLException
	{
			if (url.startsWith("jdbc:macromedia:"))
					return true;

			if (url.startsWith("jdbc:sequelink:"))
					return true;

			return false;
	}

	public int getMajorVersion()
	{
			return majorVersion;
	}

	public int getMinorVersion()
	{
			return minorVersion;
	}

	/**
	 * Loads the driver matching the URL and asks it for its property info.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
			// Unlike connect, this loads drivers by class name, sharing the cached instances with
			// it. The URL is matched as given and handed on as fixURL makes it.
			try {
					// Class.forName uses this class's loader. A driver cached here is reused by
					// connect, and one cached by connect is reused here.
					if (url.indexOf("macromedia:sql") != -1) {
							if (sql == null)
								sql = (Driver)Class.forName(SQLSERVER_DRIVER).newInstance();
							return sql.getPropertyInfo(fixURL(url), info);
					}

					else if (url.indexOf("macromedia:db2") != -1) {
							if (db2 == null)
								db2 = (Driver)Class.forName(DB2_DRIVER).newInstance();
							return db2.getPropertyInfo(fixURL(url), info);
					}

					else if (url.indexOf("macromedia:inf") != -1) {
							if (informix == null)
								informix = (Driver)Class.forName(INFORMIX_DRIVER).newInstance();
							return informix.getPropertyInfo(fixURL(url), info);
					}

					else if (url.indexOf("macromedia:oracle") != -1) {
							if (oracle == null)
								oracle = (Driver) Class.forName(ORACLE_DRIVER).newInstance();
							return oracle.getPropertyInfo(fixURL(url), info);
					}
					else if (url.indexOf("macromedia:mysql") != -1) {
							if (mysql == null)
								mysql = (Driver) Class.forName(MYSQL_DRIVER).newInstance();
							return mysql.getPropertyInfo(fixURL(url), info);
					}
					else if (url.indexOf("jdbc:sequelink:msaccess") != -1) {
							if (slAccess == null)
								slAccess = (Driver)Class.forName(SEQUELINK_DRIVER).newInstance();
							// Drop the "msaccess" segment to get the plain sequelink URL
							url = url.substring(0,"jdbc:sequelink:".length()-1) + url.substring("jdbc:sequelink:msaccess:".length()-1,url.length());
							return slAccess.getPropertyInfo(url, info);
					}
					else if (url.indexOf("jdbc:sequelink:odbcsocket") != -1) {
							if (slSocket == null)
								slSocket = (Driver)Class.forName(SEQUELINK_DRIVER).newInstance();
							// Drop the "odbcsocket" segment to get the plain sequelink URL
							url = url.substring(0,"jdbc:sequelink:".length()-1) + url.substring("jdbc:sequelink:odbcsocket:".length()-1,url.length());
							return slSocket.getPropertyInfo(url, info);
					}
			} catch(ClassNotFoundException cnfe) {
				String dbDriverName = "";
				// Unlike connect, only ClassNotFoundException produces this message, and the name
				// skips driverNamesMapping, so a sequelink URL reports sequelink.
				String[] urlSplits = url.split(":");
				if (url.startsWith("jdbc:macromedia") && urlSplits.length > 2) {
					dbDriverName = urlSplits[2];
				} else if (url.startsWith("jdbc:") && urlSplits.length > 1) {
					dbDriverName = urlSplits[1];
				}
				String scriptName = "cfpm.bat";
				if (!SystemInfo.isWindows()) {
					scriptName = "cfpm.sh";
				}
				String scriptPath = ServiceFactory.getRuntimeService().getRootDir().replace("\\", "/") + "/bin/" + scriptName;
				throw new SQLException(RB.getString(this, "JDBCPool.noModule", dbDriverName, scriptPath));
			} catch(InstantiationException ie) {
				// Instantiation or access failures are printed and return null, the same result as
				// a URL no branch matches.
				ie.printStackTrace();
				return null;
			} catch(IllegalAccessException ia) {
				ia.printStackTrace();
				return null;
			}
			return null;
	}

	public boolean jdbcCompliant()
	{
			return true;
	}

	/**
	 * Inserts "_direct" right after ":macromedia" in the URL, if present.
	 */
	private String fixURL(String url)
	{
			String mm_piece = ":macromedia";
			int i = url.indexOf(mm_piece);

			if (i == -1)
					return url;
			return url.substring(0, i + mm_piece.length()) + "_direct" + url.substring(i + mm_piece.length());
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

}
