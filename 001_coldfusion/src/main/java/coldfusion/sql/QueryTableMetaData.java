/*
 * Describes the columns of an in-memory query through java.sql.ResultSetMetaData. The constructor
 * fixes the labels and JDBC types, working the type names out once from java.sql.JDBCType, and the
 * getters read those arrays by 1-based column. Everything the arrays do not hold gets a fixed
 * answer.
 */
package coldfusion.sql;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** The columns of a query: labels, JDBC types and case rules, indexed from 1. */
public class QueryTableMetaData implements ResultSetMetaData {
	protected int column_count;
	protected String[] column_label;
	protected int[] column_type;
	/**
	 * These stay all false, because nothing in this class sets them.
	 */
	protected boolean[] column_case;
	protected String[] column_type_names;

	protected QueryTableMetaData() {
	}

	/** Columns with the given labels and JDBC types; null types leave every column Types.OTHER. */
	public QueryTableMetaData(String[] labels, int[] types) {
		column_count = labels.length;
		// The labels are copied, so later changes to the caller's array do not reach here;
		// getColumnLabels hands back this copy itself.
		column_label = labels.clone();
		column_type = new int[column_count];
		column_case = new boolean[column_count];
		column_type_names = new String[column_count];
		for (int i = 0; i < column_count; i++) {
			column_type[i] = types == null ? Types.OTHER : types[i];
			// JDBCType.valueOf throws IllegalArgumentException for a type code it does not know,
			// so one such code fails the whole construction.
			column_type_names[i] = JDBCType.valueOf(column_type[i]).getName();
		}
	}

	public int getColumnCount() {
		return column_count;
	}

	public String[] getColumnLabels() {
		return column_label;
	}

	/** The JDBC type of a column counted from 1, or from 0 when zeroBased; -999 when it is not known. */
	public int getColumnType(int col, boolean zeroBased) {
		int i = zeroBased ? col : col - 1;
		// column_type is null only in an object made by the protected constructor. For a
		// two-column query, getColumnType(2, false) and getColumnType(1, true) both read index 1,
		// while getColumnType(0, false) gives -999.
		return column_type == null || i < 0 || i >= column_type.length ? -999 : column_type[i];
	}

	public int getColumnType(int col) {
		return getColumnType(col, false);
	}

	public String getColumnTypeName(int col) {
		// Unlike getColumnType, this and the getters below index without a range check: a column
		// outside 1..getColumnCount() throws ArrayIndexOutOfBoundsException.
		return column_type_names[col - 1];
	}

	public String getColumnLabel(int col) {
		return column_label[col - 1];
	}

	public String getColumnName(int col) {
		return column_label[col - 1];
	}

	public boolean isCaseSensitive(int col) {
		return column_case[col - 1];
	}

	public boolean isAutoIncrement(int col) { return false; }
	public boolean isSearchable(int col) { return true; }
	public boolean isCurrency(int col) { return false; }
	public int isNullable(int col) { return columnNullableUnknown; }
	public boolean isSigned(int col) { return false; }
	public int getColumnDisplaySize(int col) { return 0; }
	public String getSchemaName(int col) { return ""; }
	public int getPrecision(int col) { return 0; }
	public int getScale(int col) { return 0; }
	public String getTableName(int col) { return ""; }
	public String getCatalogName(int col) { return ""; }
	public boolean isReadOnly(int col) { return false; }
	public boolean isWritable(int col) { return true; }
	public boolean isDefinitelyWritable(int col) { return false; }
	public String getColumnClassName(int col) { return Object.class.getName(); }
	public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new SQLException(iface.getName()); }
	public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
