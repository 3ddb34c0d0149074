package macromedia.jdbc.mysql;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the vendor's MySQL driver module (not obtainable). It takes the module's URL form
 * jdbc:macromedia_direct:mysql://host:port;DatabaseName=db;key=value and hands the connection on to the MariaDB
 * driver; the other ;key=value pairs become connection properties.
 */
public class MySQLDriver implements java.sql.Driver {
	private static final String PREFIX = "jdbc:macromedia_direct:mysql:";
	private final org.mariadb.jdbc.Driver mariadb = new org.mariadb.jdbc.Driver();

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Properties props = new Properties();
		if (info != null)
			props.putAll(info);
		return mariadb.connect(toMariaDB(url, props), props);
	}

	private static String toMariaDB(String url, Properties props) {
		String[] parts = url.substring(PREFIX.length()).split(";");
		String db = "";
		for (int i = 1; i < parts.length; i++) {
			String[] kv = parts[i].split("=", 2);
			String value = kv.length > 1 ? kv[1] : "";
			if (kv[0].equalsIgnoreCase("DatabaseName"))
				db = value;
			else
				props.setProperty(kv[0].toLowerCase(), value);
		}
		return "jdbc:mariadb:" + parts[0] + "/" + db;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		Properties props = new Properties();
		if (info != null)
			props.putAll(info);
		return acceptsURL(url) ? mariadb.getPropertyInfo(toMariaDB(url, props), props) : new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return mariadb.getMajorVersion();
	}

	public int getMinorVersion() {
		return mariadb.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return mariadb.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
