package coldfusion.sql;

import java.sql.SQLException;

/** Builds the live data source of a definition. */
public interface IDataSourceManager {
	CFDataSource newDataSource(DataSourceDef def) throws SQLException;
}
