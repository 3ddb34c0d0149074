package coldfusion.sql;

import coldfusion.runtime.Cast;

import com.cydarex.cfx.Query;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The language's query: named columns (matched without regard to case) over rows of objects. Rows and
 * columns count from 1, for the Table and ResultSet views and for the custom-tag Query interface alike.
 */
public class QueryTable extends Table implements Query {
	protected QueryTableMetaData meta;
	protected int col_count;
	protected String[] col_names = new String[0];
	protected int row_count;
	protected String name;
	private final ArrayList<Object[]> rows = new ArrayList<>();

	public QueryTable() {
	}

	/** An empty query with the given columns and JDBC types (null types: Types.OTHER). */
	public QueryTable(String[] columns, int[] types) {
		meta = new QueryTableMetaData(columns, types);
		col_names = meta.getColumnLabels();
		col_count = col_names.length;
	}

	/** A copy with rows of its own; the values themselves are shared. */
	public QueryTable(Query q) {
		name = q.getName();
		col_names = q.getColumns().clone();
		col_count = col_names.length;
		if (q instanceof QueryTable) {
			QueryTable t = (QueryTable) q;
			meta = t.meta;
			for (int r = 0; r < t.row_count; r++)
				addRow(t.rows.get(r).clone());
		} else {
			meta = new QueryTableMetaData(col_names, null);
			for (int r = 1; r <= q.getRowCount(); r++) {
				Object[] row = new Object[col_count];
				for (int c = 1; c <= col_count; c++)
					row[c - 1] = q.getData(r, c);
				addRow(row);
			}
		}
	}

	public QueryTable getShallowCopy() {
		return new QueryTable(this);
	}

	public void ensureCapacity(int rowCount) {
		rows.ensureCapacity(rowCount);
	}

	/** Appends a row holding the given values, one per column. */
	public void addRow(Object[] values) {
		rows.add(values);
		row_count = rows.size();
	}

	/** Appends a column of the given JDBC type, empty in every row; returns its index. */
	public int addColumn(String column, int type) {
		int[] types = new int[col_count + 1];
		for (int c = 1; c <= col_count; c++)
			types[c - 1] = meta == null ? java.sql.Types.OTHER : meta.getColumnType(c, false);
		types[col_count] = type;
		col_names = Arrays.copyOf(col_names, col_count + 1);
		col_names[col_count] = column;
		col_count++;
		meta = new QueryTableMetaData(col_names, types);
		for (int r = 0; r < rows.size(); r++)
			rows.set(r, Arrays.copyOf(rows.get(r), col_count));
		return col_count;
	}

	/** A column as a java.util.List over this query's rows. */
	public QueryColumn getColumn(String column) {
		return new QueryColumn(this, findColumn(column));
	}

	public int getRowCount() {
		return row_count;
	}

	public Object getField(int row, int col) {
		return rows.get(row - 1)[col - 1];
	}

	public void setField(int row, int col, Object value) {
		rows.get(row - 1)[col - 1] = value;
	}

	/** 0 for a column the query does not have; a ResultSet read of column 0 then fails with SQLException. */
	public int findColumn(String column) {
		for (int c = 0; c < col_count; c++)
			if (col_names[c].equalsIgnoreCase(column))
				return c + 1;
		return 0;
	}

	public ResultSetMetaData getMetaData() {
		return meta;
	}

	public String[] getColumnList() {
		return getColumns();
	}

	// com.cydarex.cfx.Query

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getColumnIndex(String column) {
		return findColumn(column);
	}

	public String[] getColumns() {
		return col_names;
	}

	public String getData(int row, int col) {
		return Cast._String(getField(row, col));
	}

	public int addRow() {
		addRow(new Object[col_count]);
		return row_count;
	}

	public void setData(int row, int col, String data) {
		setField(row, col, data);
	}

	/** Sorts the rows by a column, "desc" or ascending; as numbers when every value is one, else as text. */
	public void sort(int col, String order) {
		boolean numeric = true;
		for (int r = 0; r < row_count && numeric; r++)
			numeric = isNumber(rows.get(r)[col - 1]);
		Comparator<Object> values = numeric ? Comparator.comparingDouble(Cast::_double) : Comparator.comparing(String::valueOf);
		Comparator<Object[]> byColumn = Comparator.comparing(row -> row[col - 1], Comparator.nullsFirst(values));
		rows.subList(0, row_count).sort("desc".equalsIgnoreCase(order) ? byColumn.reversed() : byColumn);
	}

	public void sort(String column) {
		sort(findColumn(column), "asc");
	}

	private static boolean isNumber(Object value) {
		try {
			if (value != null)
				Cast._double(value);
			return true;
		} catch (Cast.NumberConversionException e) {
			return false;
		}
	}
}
