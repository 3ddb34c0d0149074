/*
 * Tests the data-source registry and pool against local MariaDB and PostgreSQL servers.
 * `DataSourceSettings.load` registers the sources named in the settings file. `setDataSource` and
 * `removeDataSource` then change the registry, and each test removes or reloads what it added. The
 * pool tests check the connection limit, reuse of a pooled connection and the login time-out,
 * using a slow relay.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class DataSourceTest {
	/**
	 * A single registry shared by all tests, so a source added in one test stays until it is
	 * removed.
	 */
	static final DataSourceFactory factory = DataSourceFactory.getInstance();

	static DataSourceDef def(String name, String... settings) {
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		return new DataSourceDef(name, p);
	}

	/**
	 * Returns the first column of the first row; `next` is not checked, so the query must return a
	 * row.
	 */
	static Object one(Connection c, String sql) throws Exception {
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getObject(1);
		}
	}

	@Test
	void settingsFileRegistersAndTheRegistryReplacesAndRemoves() throws Exception {
		DataSourceSettings.load();
		for (String dsn : new String[] { "mariadb", "postgresql" })
			try (Connection c = factory.getDataSource(dsn).getConnection()) {
				assertEquals("1", one(c, "SELECT 1").toString());
			}
		CFDataSource old = factory.getDataSource("mariadb");
		CFDataSource replaced = factory.setDataSource("mariadb", def("mariadb", "url", "jdbc:mariadb://127.0.0.1:3306/mysql",
				"username", "root"));
		assertNotSame(old, replaced);
		assertSame(replaced, factory.getDataSource("mariadb"));
		try (Connection c = replaced.getConnection()) {
			assertEquals("mysql", one(c, "SELECT DATABASE()"));
		}
		// "dynamic" is a setting of this source only; after "mariadb" is removed, the test expects
		// neither name to resolve.
		factory.setDataSource("tmp", def("tmp", "url", "jdbc:mariadb://127.0.0.1:3306/test", "dynamic", "true"));
		factory.removeDataSource("mariadb");
		for (String dsn : new String[] { "mariadb", "tmp" })
			assertEquals(dsn, assertThrows(DataSourceFactory.DataSourceException.class, () -> factory.getDataSource(dsn)).dsn);
		// Type 7 with an unknown JNDI name makes registration itself fail.
		assertThrows(DataSourceFactory.DataSourceException.class,
				() -> factory.setDataSource("jndi", def("jndi", "type", "7", "jndiname", "jdbc/none")));
		// Reloads the settings file so "mariadb" exists again for the other tests.
		DataSourceSettings.load();
	}

	@Test
	void poolHonoursItsMaximumAndReusesConnections() throws Exception {
		// With one connection and a hard maximum, a second checkout fails while the first is open;
		// the 1 s login time-out keeps that failure quick.
		CFDataSource ds = factory.setDataSource("pool", def("pool", "url", "jdbc:mariadb://127.0.0.1:3306/test",
				"username", "root", "maxconnections", "1", "maximumsoft", "false", "logintimeout", "1"));
		Object id;
		try (Connection c = ds.getConnection()) {
			id = one(c, "SELECT CONNECTION_ID()");
			assertThrows(DatabaseConnectionException.class, ds::getConnection);
		}
		try (Connection c = ds.getConnection()) {
			// The same server connection id shows that the closed connection went back to the pool
			// and was reused.
			assertEquals(id, one(c, "SELECT CONNECTION_ID()"));
		}
		factory.removeDataSource("pool");
	}

	@Test
	void loginTimesOutAndALateConnectionIsClosed() throws Exception {
		// Port 0 takes any free port on the loopback address, and the relay forwards it to the
		// real server.
		try (ServerSocket slow = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			AtomicBoolean closed = new AtomicBoolean();
			Thread relay = new Thread(() -> {
				try (Socket s = slow.accept(); Socket db = new Socket("127.0.0.1", 3306)) {
					// Waits 2 s before relaying, longer than the 1 s login time-out.
					Thread.sleep(2000);
					new Thread(() -> {
						try {
							db.getInputStream().transferTo(s.getOutputStream());
						} catch (Exception e) {
							// the relay is over
						}
					}).start();
					s.setSoTimeout(10000);
					// This returns only when the pool closes its side; a 10 s read time-out throws
					// instead and leaves `closed` false.
					s.getInputStream().transferTo(db.getOutputStream());
					closed.set(true);
				} catch (Exception e) {
					// still open after ten seconds
				}
			});
			relay.start();
			CFDataSource ds = factory.setDataSource("slow", def("slow", "url",
					"jdbc:mariadb://127.0.0.1:" + slow.getLocalPort() + "/test", "username", "root", "logintimeout", "1"));
			long start = System.nanoTime();
			assertThrows(DatabaseConnectionException.class, ds::getConnection);
			// The time-out must fire well before the relay starts, within 5 s.
			assertTrue(System.nanoTime() - start < 5_000_000_000L);
			relay.join();
			assertTrue(closed.get(), "the connection made after the time-out is closed");
		}
	}
}
