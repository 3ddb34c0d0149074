package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.List;
import java.util.Locale;

/** The built-in query functions. */
public class QueryFunction {

	/** A query with the columns of a comma list and no rows. */
	public static QueryTable QueryNew(String columnList) {
		return new QueryTable(ListFunc.ListToArray(columnList, ",").toArray(new String[0]), null);
	}

	/** Adds an empty row; returns the row count. */
	public static int QueryAddRow(QueryTable query) {
		return query.addRow();
	}

	/** Sets a column of the last row. */
	public static boolean QuerySetCell(QueryTable query, String column, Object value) {
		query.setField(query.getRowCount(), query.findColumn(column), value);
		return true;
	}

	/**
	 * Adds a column of a type such as "CF_SQL_INTEGER" or "integer", filled from the values in row order;
	 * rows are added when there are more values than rows. Returns the column's index.
	 */
	public static int QueryAddColumn(QueryTable query, String column, String sqlType, List values) {
		int col = query.addColumn(column, sqlType(sqlType));
		for (int r = 0; r < values.size(); r++) {
			if (r == query.getRowCount())
				query.addRow();
			query.setField(r + 1, col, values.get(r));
		}
		return col;
	}

	private static int sqlType(String name) {
		String type = name.toUpperCase(Locale.ENGLISH);
		try {
			Field f = Types.class.getField(type.startsWith("CF_SQL_") ? type.substring(7) : type);
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			return Types.OTHER;
		}
	}
}
