package coldfusion.sql;

import coldfusion.server.j2ee.sql.pool.JDBCPool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/** A live data source of the registry: a connection pool or a container's (JNDI) data source. */
public class CFDataSource implements DataSource {
	private final DataSource ds;
	private IDataSourceManager manager;

	public CFDataSource(DataSource ds) {
		this.ds = ds;
	}

	public void setDataSourceManager(IDataSourceManager manager) {
		this.manager = manager;
	}

	/** Retires the data source: a pool closes its connections; a container's data source is left to it. */
	public void remove() throws SQLException {
		if (ds instanceof JDBCPool)
			((JDBCPool) ds).close();
	}

	public Connection getConnection() throws SQLException {
		return ds.getConnection();
	}

	public Connection getConnection(String username, String password) throws SQLException {
		return ds.getConnection(username, password);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return ds.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		ds.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		ds.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return ds.getLoginTimeout();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return ds.getParentLogger();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(ds) ? iface.cast(ds) : ds.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(ds) || ds.isWrapperFor(iface);
	}
}
