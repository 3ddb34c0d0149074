/*
 * Gives a table of object values a java.sql.ResultSet face. Subclasses supply the row count, the
 * cell reads and writes, the column lookup and the metadata; this class keeps the cursor. Every
 * move goes through absolute, which clamps the position between 0 and getRowCount()+1. Every read
 * goes through value, which reads the cell at the cursor and records for wasNull whether it was
 * null. Callers move the cursor before reading, since a read at 0 or past the end fails with
 * SQLException. The other typed reads, and every update, throw SQLFeatureNotSupportedException.
 */
package coldfusion.sql;

import coldfusion.runtime.Cast;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A tabular result: rows from 1, columns from 1, values as objects. It reads as a scrollable, read-only
 * java.sql.ResultSet with its own cursor. Not Cloneable: Cloner copies tables through their query form.
 */
public abstract class Table implements ResultSet {

	/**
	 * The cursor methods call this each time, so rows added after the cursor has moved count at
	 * once.
	 */
	public abstract int getRowCount();

	/** The value at a 1-based row and column; IndexOutOfBoundsException when either is out of range. */
	public abstract Object getField(int row, int col);

	/**
	 * The ResultSet update methods all throw, so values are changed through this method, by row
	 * and column, without the cursor.
	 */
	public abstract void setField(int row, int col, Object value);

	/** The 1-based index of a column, matched without regard to case, or 0 when there is none. */
	public abstract int findColumn(String name);

	/**
	 * For QueryTable this is its QueryTableMetaData, which is null for a query made with the
	 * no-argument constructor.
	 */
	public abstract ResultSetMetaData getMetaData();

	/** The cursor: 0 before the first row, getRowCount()+1 after the last. */
	protected int cursor;
	/**
	 * Set only by reads that return, so after a failed read wasNull still answers for the last
	 * successful one.
	 */
	private boolean lastNull;

	/**
	 * With the cursor at 0 or past the last row, or with column 0 from findColumn for an unknown
	 * name, getField throws IndexOutOfBoundsException, which is turned here into SQLException.
	 */
	private Object value(int col) throws SQLException {
		try {
			Object v = getField(cursor, col);
			lastNull = v == null;
			return v;
		} catch (IndexOutOfBoundsException e) {
			// The message names the row and the column, for example row 0 for a read made before
			// next() was first called.
			throw new SQLException("No value at row " + cursor + ", column " + col, e);
		}
	}

	/**
	 * The exception is returned rather than thrown, so each stub can be written as throw
	 * unsupported() and still end in a throw.
	 */
	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	/**
	 * A negative row counts from the end. With 3 rows, absolute(-1) gives 3+1-1 = 3 and true, and
	 * absolute(-5) gives max(0, -1) = 0, before the first, so false. absolute(7) gives min(7, 4) =
	 * 4, after the last, false, and absolute(0) gives 0, false. On an empty table absolute(1)
	 * gives min(1, 1) = 1, which is past the end, so false.
	 */
	public boolean absolute(int row) {
		int n = getRowCount();
		cursor = row < 0 ? Math.max(0, n + 1 + row) : Math.min(row, n + 1);
		return cursor >= 1 && cursor <= n;
	}

	/**
	 * A negative sum is held at 0, before the first row, so absolute never takes it as a count
	 * from the end. With the cursor at 2, relative(-5) lands on 0, not on row n-2.
	 */
	public boolean relative(int rows) { return absolute(Math.max(0, cursor + rows)); }
	/**
	 * After the last row, absolute clamps cursor + 1 back to getRowCount()+1, so repeated next()
	 * calls stay false without moving further.
	 */
	public boolean next() { return absolute(cursor + 1); }
	/**
	 * The floor of 0 stops previous() before the first row from wrapping to the last row, which
	 * absolute(-1) would do.
	 */
	public boolean previous() { return absolute(Math.max(0, cursor - 1)); }
	public boolean first() { return absolute(1); }
	/**
	 * On an empty table absolute(-1) lands at 0 and returns false.
	 */
	public boolean last() { return absolute(-1); }
	public void beforeFirst() { cursor = 0; }
	public void afterLast() { cursor = getRowCount() + 1; }
	/**
	 * After the last row the cursor is getRowCount()+1, which is no row, so 0 is returned then,
	 * just as before the first.
	 */
	public int getRow() { return cursor <= getRowCount() ? cursor : 0; }
	/**
	 * On an empty table all four of these tests are false: three check the row count, and isLast
	 * needs a cursor above 0 that equals it.
	 */
	public boolean isFirst() { return cursor == 1 && getRowCount() > 0; }
	public boolean isLast() { return cursor > 0 && cursor == getRowCount(); }
	public boolean isBeforeFirst() { return cursor == 0 && getRowCount() > 0; }
	public boolean isAfterLast() { return cursor > getRowCount() && getRowCount() > 0; }
	public boolean wasNull() { return lastNull; }

	public Object getObject(int col) throws SQLException { return value(col); }
	/**
	 * An unknown name gives column 0 from findColumn, which value turns into SQLException; the
	 * other by-name reads below work the same way.
	 */
	public Object getObject(String col) throws SQLException { return value(findColumn(col)); }
	/**
	 * A null cell gives null; any other value goes through Cast._String.
	 */
	public String getString(int col) throws SQLException { Object v = value(col); return v == null ? null : Cast._String(v); }
	public String getString(String col) throws SQLException { return getString(findColumn(col)); }
	/**
	 * A null cell reads false, and wasNull then tells it apart from a stored false.
	 */
	public boolean getBoolean(int col) throws SQLException { Object v = value(col); return v != null && Cast._boolean(v); }
	public boolean getBoolean(String col) throws SQLException { return getBoolean(findColumn(col)); }
	/**
	 * A null cell reads 0 with wasNull true, and the long and double reads follow the same rule. A
	 * failure inside Cast is not caught here, so it reaches the caller as Cast threw it.
	 */
	public int getInt(int col) throws SQLException { Object v = value(col); return v == null ? 0 : Cast._int(v); }
	public int getInt(String col) throws SQLException { return getInt(findColumn(col)); }
	public long getLong(int col) throws SQLException { Object v = value(col); return v == null ? 0 : Cast._long(v); }
	public long getLong(String col) throws SQLException { return getLong(findColumn(col)); }
	public double getDouble(int col) throws SQLException { Object v = value(col); return v == null ? 0 : Cast._double(v); }
	public double getDouble(String col) throws SQLException { return getDouble(findColumn(col)); }

	/**
	 * There is nothing to release: the rows stay and the table stays readable after close, which
	 * is why isClosed returns false.
	 */
	public void close() {}
	public boolean isClosed() { return false; }
	/**
	 * These are fixed answers for a table held in memory: any row can be reached, values are not
	 * changed through this face, and the rows outlive any commit.
	 */
	public int getType() { return TYPE_SCROLL_INSENSITIVE; }
	public int getConcurrency() { return CONCUR_READ_ONLY; }
	public int getHoldability() { return HOLD_CURSORS_OVER_COMMIT; }
	public int getFetchDirection() { return FETCH_FORWARD; }
	/**
	 * Fetch hints are accepted and ignored, because every row is already present.
	 */
	public void setFetchDirection(int direction) {}
	public int getFetchSize() { return 0; }
	public void setFetchSize(int rows) {}
	public SQLWarning getWarnings() { return null; }
	public void clearWarnings() {}
	public Statement getStatement() { return null; }
	/**
	 * Only this table itself can be unwrapped; any other interface throws
	 * SQLFeatureNotSupportedException.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }
	public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

	// The rest of ResultSet: typed reads and updates that no caller makes.
	public byte getByte(int a) throws SQLException { throw unsupported(); }
	/**
	 * A short is read with getInt and a float with getDouble, each narrowed by the caller.
	 */
	public short getShort(int a) throws SQLException { throw unsupported(); }
	public float getFloat(int a) throws SQLException { throw unsupported(); }
	/**
	 * A decimal is read with getObject, which returns whatever number object the cell holds.
	 */
	public BigDecimal getBigDecimal(int a, int b) throws SQLException { throw unsupported(); }
	public byte[] getBytes(int a) throws SQLException { throw unsupported(); }
	/**
	 * Dates and times have no typed read; getObject returns the stored value itself.
	 */
	public Date getDate(int a) throws SQLException { throw unsupported(); }
	public Time getTime(int a) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int a) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int a) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(int a) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(int a) throws SQLException { throw unsupported(); }
	/**
	 * The by-name typed reads throw before any name lookup, so an unknown name here gives
	 * SQLFeatureNotSupportedException, not the column error raised in value.
	 */
	public byte getByte(String a) throws SQLException { throw unsupported(); }
	public short getShort(String a) throws SQLException { throw unsupported(); }
	public float getFloat(String a) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String a, int b) throws SQLException { throw unsupported(); }
	public byte[] getBytes(String a) throws SQLException { throw unsupported(); }
	public Date getDate(String a) throws SQLException { throw unsupported(); }
	public Time getTime(String a) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String a) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String a) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(String a) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(String a) throws SQLException { throw unsupported(); }
	/**
	 * Named cursors belong to statements, and getStatement shows this table has none.
	 */
	public String getCursorName() throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int a) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String a) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int a) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String a) throws SQLException { throw unsupported(); }
	/**
	 * No record of row changes is kept, so these three cannot answer.
	 */
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	/**
	 * Every update method, by index or by name, throws; values change through setField instead.
	 */
	public void updateNull(int a) throws SQLException { throw unsupported(); }
	public void updateBoolean(int a, boolean b) throws SQLException { throw unsupported(); }
	public void updateByte(int a, byte b) throws SQLException { throw unsupported(); }
	public void updateShort(int a, short b) throws SQLException { throw unsupported(); }
	public void updateInt(int a, int b) throws SQLException { throw unsupported(); }
	public void updateLong(int a, long b) throws SQLException { throw unsupported(); }
	public void updateFloat(int a, float b) throws SQLException { throw unsupported(); }
	public void updateDouble(int a, double b) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw unsupported(); }
	public void updateString(int a, String b) throws SQLException { throw unsupported(); }
	public void updateBytes(int a, byte[] b) throws SQLException { throw unsupported(); }
	public void updateDate(int a, Date b) throws SQLException { throw unsupported(); }
	public void updateTime(int a, Time b) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int a, Timestamp b) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw unsupported(); }
	public void updateObject(int a, Object b, int c) throws SQLException { throw unsupported(); }
	public void updateObject(int a, Object b) throws SQLException { throw unsupported(); }
	public void updateNull(String a) throws SQLException { throw unsupported(); }
	public void updateBoolean(String a, boolean b) throws SQLException { throw unsupported(); }
	public void updateByte(String a, byte b) throws SQLException { throw unsupported(); }
	public void updateShort(String a, short b) throws SQLException { throw unsupported(); }
	public void updateInt(String a, int b) throws SQLException { throw unsupported(); }
	public void updateLong(String a, long b) throws SQLException { throw unsupported(); }
	public void updateFloat(String a, float b) throws SQLException { throw unsupported(); }
	public void updateDouble(String a, double b) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw unsupported(); }
	public void updateString(String a, String b) throws SQLException { throw unsupported(); }
	public void updateBytes(String a, byte[] b) throws SQLException { throw unsupported(); }
	public void updateDate(String a, Date b) throws SQLException { throw unsupported(); }
	public void updateTime(String a, Time b) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String a, Timestamp b) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw unsupported(); }
	public void updateObject(String a, Object b, int c) throws SQLException { throw unsupported(); }
	public void updateObject(String a, Object b) throws SQLException { throw unsupported(); }
	/**
	 * There is no insert row. Rows are added by subclasses, as QueryTable.addRow does, and the
	 * cursor never leaves the range 0 to getRowCount()+1.
	 */
	public void insertRow() throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	/**
	 * A type map is not applied; only getObject(int) and getObject(String) read values.
	 */
	public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
	public Ref getRef(int a) throws SQLException { throw unsupported(); }
	/**
	 * Large-object reads throw, but a cell holding such an object is still returned by getObject.
	 */
	public Blob getBlob(int a) throws SQLException { throw unsupported(); }
	public Clob getClob(int a) throws SQLException { throw unsupported(); }
	public Array getArray(int a) throws SQLException { throw unsupported(); }
	public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
	public Ref getRef(String a) throws SQLException { throw unsupported(); }
	public Blob getBlob(String a) throws SQLException { throw unsupported(); }
	public Clob getClob(String a) throws SQLException { throw unsupported(); }
	public Array getArray(String a) throws SQLException { throw unsupported(); }
	/**
	 * The Calendar forms throw just as the plain date and time reads do.
	 */
	public Date getDate(int a, Calendar b) throws SQLException { throw unsupported(); }
	public Date getDate(String a, Calendar b) throws SQLException { throw unsupported(); }
	public Time getTime(int a, Calendar b) throws SQLException { throw unsupported(); }
	public Time getTime(String a, Calendar b) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw unsupported(); }
	/**
	 * URL reads throw; getString gives the cell as text instead.
	 */
	public URL getURL(int a) throws SQLException { throw unsupported(); }
	public URL getURL(String a) throws SQLException { throw unsupported(); }
	public void updateRef(int a, Ref b) throws SQLException { throw unsupported(); }
	public void updateRef(String a, Ref b) throws SQLException { throw unsupported(); }
	public void updateBlob(int a, Blob b) throws SQLException { throw unsupported(); }
	public void updateBlob(String a, Blob b) throws SQLException { throw unsupported(); }
	public void updateClob(int a, Clob b) throws SQLException { throw unsupported(); }
	public void updateClob(String a, Clob b) throws SQLException { throw unsupported(); }
	public void updateArray(int a, Array b) throws SQLException { throw unsupported(); }
	public void updateArray(String a, Array b) throws SQLException { throw unsupported(); }
	/**
	 * Row identifiers are not offered, either to read or to update.
	 */
	public RowId getRowId(int a) throws SQLException { throw unsupported(); }
	public RowId getRowId(String a) throws SQLException { throw unsupported(); }
	public void updateRowId(int a, RowId b) throws SQLException { throw unsupported(); }
	public void updateRowId(String a, RowId b) throws SQLException { throw unsupported(); }
	public void updateNString(int a, String b) throws SQLException { throw unsupported(); }
	public void updateNString(String a, String b) throws SQLException { throw unsupported(); }
	public void updateNClob(int a, NClob b) throws SQLException { throw unsupported(); }
	public void updateNClob(String a, NClob b) throws SQLException { throw unsupported(); }
	public NClob getNClob(int a) throws SQLException { throw unsupported(); }
	public NClob getNClob(String a) throws SQLException { throw unsupported(); }
	/**
	 * SQLXML reads and updates throw; XML stored as text reads through getString.
	 */
	public SQLXML getSQLXML(int a) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String a) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int a, SQLXML b) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String a, SQLXML b) throws SQLException { throw unsupported(); }
	public String getNString(int a) throws SQLException { throw unsupported(); }
	public String getNString(String a) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int a) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String a) throws SQLException { throw unsupported(); }
	/**
	 * The long-length stream updates throw just as the int-length ones do.
	 */
	public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
	public void updateBlob(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
	public void updateBlob(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
	public void updateClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
	public void updateClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
	public void updateNClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
	public void updateNClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
	/**
	 * The stream updates that take no length throw as well.
	 */
	public void updateNCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int a, InputStream b) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a, InputStream b) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a, InputStream b) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a, InputStream b) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
	public void updateBlob(int a, InputStream b) throws SQLException { throw unsupported(); }
	public void updateBlob(String a, InputStream b) throws SQLException { throw unsupported(); }
	public void updateClob(int a, Reader b) throws SQLException { throw unsupported(); }
	public void updateClob(String a, Reader b) throws SQLException { throw unsupported(); }
	public void updateNClob(int a, Reader b) throws SQLException { throw unsupported(); }
	public void updateNClob(String a, Reader b) throws SQLException { throw unsupported(); }
	/**
	 * getObject with a target class throws even for Object.class, so callers use getObject(int) or
	 * getObject(String) and convert the value themselves.
	 */
	public <T> T getObject(int a, Class<T> b) throws SQLException { throw unsupported(); }
	public <T> T getObject(String a, Class<T> b) throws SQLException { throw unsupported(); }
}
