/*
 * Each public method answers a database-information request as a query. It opens a connection
 * through the SqlImpl set beforehand, asks the driver's DatabaseMetaData, and copies the answer
 * into an in-memory QueryTable before the connection closes. The catalog lookups share the copying
 * in lookup, which passes the connection's own catalog. getVersion and getClientInfo build their
 * single row by hand. setSqlImpl must be called first, or every call fails with
 * NullPointerException.
 */
package coldfusion.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The database-information lookups: each gives a query built from java.sql.DatabaseMetaData (columns as the
 * driver names them) over a connection of the statement's data source, in the connection's own catalog.
 */
public class DatabaseMetaDataUtil {
	private SqlImpl impl;

	public void setSqlImpl(SqlImpl impl) {
		this.impl = impl;
	}

	public Table getVersion() throws SQLException {
		try (Connection c = impl.getConnection()) {
			DatabaseMetaData md = c.getMetaData();
			// Null types leave every column Types.OTHER; the two JDBC version numbers go into the
			// row as boxed Integers.
			QueryTable t = new QueryTable(new String[] { "DATABASE_PRODUCTNAME", "DATABASE_VERSION", "DRIVER_NAME",
					"DRIVER_VERSION", "JDBC_MAJOR_VERSION", "JDBC_MINOR_VERSION" }, null);
			t.addRow(new Object[] { md.getDatabaseProductName(), md.getDatabaseProductVersion(), md.getDriverName(),
					md.getDriverVersion(), md.getJDBCMajorVersion(), md.getJDBCMinorVersion() });
			return t;
		}
	}

	public Table getTables(String pattern) throws SQLException {
		// A null pattern becomes %, the SQL wildcard, so every table and view matches.
		return lookup((md, cat) -> md.getTables(cat, null, pattern == null ? "%" : pattern, new String[] { "TABLE", "VIEW" }));
	}

	public Table getProcedures(String pattern) throws SQLException {
		return lookup((md, cat) -> md.getProcedures(cat, null, pattern == null ? "%" : pattern));
	}

	public Table getIndex(String table) throws SQLException {
		// With unique false the driver lists every index, not only unique ones; with approximate
		// false it is asked for exact statistics.
		return lookup((md, cat) -> md.getIndexInfo(cat, null, table, false, false));
	}

	public Table getForeignkeys(String table) throws SQLException {
		return lookup((md, cat) -> md.getImportedKeys(cat, null, table));
	}

	public Table getColumns(String table, String pattern) throws SQLException {
		return lookup((md, cat) -> md.getColumns(cat, null, table, pattern == null ? "%" : pattern));
	}

	public Table getDbNames() throws SQLException {
		return lookup((md, cat) -> md.getCatalogs());
	}

	/** One row, a column for each client-info property the driver reports. */
	public Table getClientInfo() throws SQLException {
		try (Connection c = impl.getConnection()) {
			Properties info = c.getClientInfo();
			// The column order follows the Properties name set, which has no fixed order. A driver
			// that reports no client info gives a query with no columns and one empty row.
			String[] names = info.stringPropertyNames().toArray(new String[0]);
			QueryTable t = new QueryTable(names, null);
			Object[] row = new Object[names.length];
			for (int i = 0; i < names.length; i++)
				row[i] = info.getProperty(names[i]);
			t.addRow(row);
			return t;
		}
	}

	private interface Lookup {
		ResultSet run(DatabaseMetaData md, String catalog) throws SQLException;
	}

	private Table lookup(Lookup lookup) throws SQLException {
		// try-with-resources closes the result set before the connection, and both before the
		// table is returned, so every row is copied out first.
		try (Connection c = impl.getConnection(); ResultSet rs = lookup.run(c.getMetaData(), c.getCatalog())) {
			ResultSetMetaData rsmd = rs.getMetaData();
			String[] names = new String[rsmd.getColumnCount()];
			int[] types = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				// Labels are upper-cased, so the returned query's column names look the same
				// whatever case the driver used.
				names[i] = rsmd.getColumnLabel(i + 1).toUpperCase();
				types[i] = rsmd.getColumnType(i + 1);
			}
			QueryTable t = new QueryTable(names, types);
			while (rs.next()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < names.length; i++)
					row[i] = rs.getObject(i + 1);
				t.addRow(row);
			}
			return t;
		}
	}
}
