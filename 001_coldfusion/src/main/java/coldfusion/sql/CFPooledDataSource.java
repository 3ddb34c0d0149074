package coldfusion.sql;

import coldfusion.server.j2ee.sql.pool.JDBCPool;

import java.sql.SQLException;

/** Builds pooled data sources: a JDBCPool over the definition's driver and URL. */
public class CFPooledDataSource implements IDataSourceManager {
	public CFDataSource newDataSource(DataSourceDef def) throws SQLException {
		if (def.getDriver() != null) {
			try {
				Class.forName(def.getDriver());
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			}
		}
		return new CFDataSource(new JDBCPool(def.getUrl(), def.getUsername(), def.getPassword(),
				def.getPoolMetaData(), def.getLoginTimeout()));
	}
}
