/*
 * Checks how MacromediaDriver sends jdbc:macromedia: URLs to per-database modules: the MySQL
 * module is present, Sybase is not supported, and the Oracle and DB2 modules are not installed.
 * URLs of any other form are left to other drivers.
 */
package macromedia.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MacromediaDriverTest {
	static final String MYSQL = "jdbc:macromedia:mysql://127.0.0.1:3306;DatabaseName=test";

	@Test
	void mysqlReachesTheModuleAndIsRefusedByTheLicenceCheck() throws Exception {
		MacromediaDriver driver = new MacromediaDriver();
		Properties info = new Properties();
		info.setProperty("user", "root");
		// The major version reads 0 before a connect has loaded the MySQL module; afterwards it
		// equals the MariaDB driver's version.
		assertEquals(0, driver.getMajorVersion());
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> driver.connect(MYSQL, info));
		assertEquals("This driver is not licensed for use with this server.", e.getMessage());
		assertEquals(new org.mariadb.jdbc.Driver().getMajorVersion(), driver.getMajorVersion());
		info.setProperty("user", "nobody");
		assertThrows(SQLException.class, () -> driver.connect(MYSQL, info));
	}

	@Test
	void unsupportedAndMissingModules() throws Exception {
		MacromediaDriver driver = new MacromediaDriver();
		assertEquals("Sybase", assertThrows(DriverNotSupportedException.class,
				() -> driver.connect("jdbc:macromedia:sybase://127.0.0.1:5000", null)).driver);
		// The message names the module in lower case and refers to bin/cfpm.
		String msg = assertThrows(SQLException.class, () -> driver.connect("jdbc:macromedia:oracle://127.0.0.1:1521", null))
				.getMessage();
		assertTrue(msg.startsWith("The oracle database driver module is not installed.") && msg.contains("/bin/cfpm."), msg);
		// A URL outside the jdbc:macromedia: form gives null, as JDBC asks of a driver that does
		// not accept a URL.
		assertNull(driver.connect("jdbc:mariadb://127.0.0.1:3306/test", null));
	}

	@Test
	void propertyInfoAnswersForModuleUrls() throws Exception {
		MacromediaDriver driver = new MacromediaDriver();
		assertTrue(driver.getPropertyInfo(MYSQL, new Properties()).length > 0);
		assertTrue(assertThrows(SQLException.class, () -> driver.getPropertyInfo("jdbc:macromedia:db2://127.0.0.1:50000", null))
				.getMessage().startsWith("The db2 database"));
	}
}
