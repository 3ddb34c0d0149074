package coldfusion.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** What one statement runs against: a data source of the registry, with the credentials the tag gave, if any. */
public class SqlImpl {
	private final String dataSource;
	private final String username;
	private final String password;

	public SqlImpl(String dataSource, String username, String password) {
		this.dataSource = dataSource;
		this.username = username;
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		CFDataSource ds = DataSourceFactory.getInstance().getDataSource(dataSource);
		return username == null ? ds.getConnection() : ds.getConnection(username, password);
	}

	/** Checks that the data source is known and gives a connection. */
	public void validate() throws SQLException {
		getConnection().close();
	}
}
