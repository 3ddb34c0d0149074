package coldfusion.server.j2ee.sql.pool;

import coldfusion.server.j2ee.pool.PoolMetaData;
import coldfusion.sql.DatabaseConnectionException;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The connection pool of one data source. Connections for the data source's own credentials are pooled as
 * PoolMetaData says: at most maximumSize open (a soft maximum opens more but keeps no more than that), idle ones
 * closed after objectTimeout seconds, none kept when pooling is disabled. Each physical connection is opened
 * through ConnectionRunner within the login time-out.
 */
public class JDBCPool implements DataSource {
	private final String url;
	private final String username;
	private final String password;
	private final PoolMetaData meta;
	private int loginTimeout;
	private final Deque<Object[]> idle = new ArrayDeque<>();
	private int open;
	private boolean retired;

	public JDBCPool(String url, String username, String password, PoolMetaData meta, int loginTimeout) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.meta = meta;
		this.loginTimeout = loginTimeout;
	}

	public Connection createPhysicalConnection(String user, String pwd) throws SQLException {
		Properties info = new Properties();
		if (user != null)
			info.setProperty("user", user);
		if (pwd != null)
			info.setProperty("password", pwd);
		return DriverManager.getConnection(url, info);
	}

	public Connection getConnection() throws SQLException {
		return getConnection(null, null);
	}

	public Connection getConnection(String user, String pwd) throws SQLException {
		if (user == null || user.isEmpty()) {
			user = username;
			pwd = password;
		}
		if (meta.isDisablePooling() || !Objects.equals(user, username) || !Objects.equals(pwd, password))
			return new ConnectionRunner().fetchConnection(this, user, pwd, loginTimeout);
		Connection physical = checkOut();
		if (physical == null) {
			try {
				physical = new ConnectionRunner().fetchConnection(this, user, pwd, loginTimeout);
			} catch (SQLException | RuntimeException e) {
				checkIn(null);
				throw e;
			}
		}
		return pooled(physical);
	}

	/** An idle connection, or null after taking a place for a new one; waits while a hard maximum is reached. */
	private synchronized Connection checkOut() throws SQLException {
		long deadline = System.currentTimeMillis() + loginTimeout * 1000L;
		while (true) {
			for (Object[] entry; (entry = idle.poll()) != null;) {
				Connection c = (Connection) entry[0];
				if (System.currentTimeMillis() - (Long) entry[1] < meta.getObjectTimeout() * 1000L && c.isValid(loginTimeout))
					return c;
				closeQuietly(c);
				open--;
			}
			if (open < meta.getMaximumSize() || meta.isMaximumSoft()) {
				open++;
				return null;
			}
			long wait = deadline - System.currentTimeMillis();
			if (wait <= 0)
				throw new DatabaseConnectionException();
			try {
				wait(wait);
			} catch (InterruptedException e) {
				throw new DatabaseConnectionException(e);
			}
		}
	}

	/** Takes a connection back (null gives up a place that was taken); keeps it while within the maximum. */
	private synchronized void checkIn(Connection c) {
		if (c != null && !retired && open <= meta.getMaximumSize())
			idle.push(new Object[] { c, System.currentTimeMillis() });
		else {
			closeQuietly(c);
			open--;
		}
		notifyAll();
	}

	/** The connection as the caller sees it: close() hands it back to the pool. */
	private Connection pooled(Connection physical) {
		boolean[] closed = { false };
		return (Connection) Proxy.newProxyInstance(JDBCPool.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "close":
						if (!closed[0])
							checkIn(physical);
						closed[0] = true;
						return null;
					case "isClosed":
						return closed[0] || physical.isClosed();
					default:
						try {
							return method.invoke(physical, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	/** Closes the idle connections; connections in use are closed when they come back. */
	public synchronized void close() {
		retired = true;
		for (Object[] entry; (entry = idle.poll()) != null; open--)
			closeQuietly((Connection) entry[0]);
	}

	private static void closeQuietly(Connection c) {
		try {
			if (c != null)
				c.close();
		} catch (SQLException e) {
			// already gone
		}
	}

	public PrintWriter getLogWriter() {
		return null;
	}

	public void setLogWriter(PrintWriter out) {
	}

	public void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("not a wrapper");
	}

	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}
}
