/*
 * Presents one column of a query table as a java.util.List whose size is the table's row count,
 * with get and set reading and writing that column's cells. The SQL type read from table metadata
 * at construction decides how get converts values: BIT becomes Integer 1 or 0, CLOB, NCLOB and
 * SQLXML char arrays become Strings, and a null becomes "" unless null preservation is on. Dates
 * in a FileListTable are returned as locale-formatted text. Methods that would add or remove
 * elements throw QueryColumnStructureChangeException, and the inner iterator reads through get and
 * writes through set.
 */
package coldfusion.sql;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Cloner;
import coldfusion.runtime.Copyable;
import coldfusion.runtime.ExpressionException;
import coldfusion.tagext.io.FileListTable;

import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;

public class QueryColumn implements List, Copyable {
    Table table;
    int colnum;
    int sqltype;

    /**
     * The parent is cast to QueryTable to reach its metadata, so sqltype is fixed once here; when
     * there is no metadata or the column type is reported as -999, sqltype stays 0 and get
     * converts only nulls and file-list dates.
     */
    QueryColumn(Table parent, int colnum) {
        this.table = parent;
        this.colnum = colnum;
        QueryTableMetaData meta = (QueryTableMetaData) ((QueryTable) table).getMetaData();
        if (meta != null) {
            int sqltype = meta.getColumnType(colnum, false);
            if (sqltype != -999) {
                this.sqltype = sqltype;
            }
        }
    }

    /**
     * The new column points at a new QueryTable built from the current one, so writes through the
     * copy go to that table. A parent of another Table type, or a failed copy, leaves both columns
     * sharing the same table.
     */
    public Object duplicate() {
        Table table;
        try {
            if (this.table instanceof QueryTable)
                table = new QueryTable((QueryTable) this.table);
            else
                table = this.table;
        } catch (Exception e) {
            table = this.table;
        }

        return new QueryColumn(table, this.colnum);
    }

    /**
     * Unlike duplicate, the parent goes through Cloner, and any Table type is accepted.
     */
    public QueryColumn clone() throws CloneNotSupportedException {
        return new QueryColumn((Table)Cloner.clone(table), colnum);
    }

    public Table getParentTable() {
        return table;
    }

    /**
     * @see java.util.Collection#size()
     */
    public int size() {
        return table.getRowCount();
    }

    /**
     * @see java.util.Collection#isEmpty()
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public boolean contains(Object x) {
        // Matching uses the converted values from get, so in a BIT column Integer 1 is found but
        // Boolean true is not, and a null cell matches "" unless nulls are preserved.
        for (int i = 0; i < size(); i++)
            if (Objects.equals(get(i), x))
                return true;

        return false;
    }

    /**
     * @see java.util.Collection#iterator()
     */
    public Iterator iterator() {
        return new QueryColumnIterator(this);
    }

    /**
     * @see java.util.Collection#toArray()
     */
    public Object[] toArray() {
        return toArray(new Object[size()]);
    }

    /**
     * @see java.util.Collection#toArray(java.lang.Object[])
     */
    public Object[] toArray(Object[] a) {
        // When a has at least size() slots it is filled in place and returned; otherwise a new
        // Object[] of exactly size() is used. For example, size 3 and a of length 5 fills a[0] to
        // a[2] and leaves a[3] and a[4] as they were.
        Object[] result = (a.length < size()) ? new Object[size()] : a;

        for (int i = 0; i < size(); i++)
            result[i] = get(i);

        return result;
    }

    /**
     * @see java.util.Collection#add(java.lang.Object)
     */
    public boolean add(Object o) {
        // Every List method that changes the row count throws this exception with an empty method
        // name.
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public boolean remove(Object o) {
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection c) {
        // This and subList throw UnsupportedOperationException instead of the structure-change
        // exception.
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    public boolean addAll(Collection c) {
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.List#addAll(int, java.util.Collection)
     */
    public boolean addAll(int i, Collection c) {
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection c) {
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection c) {
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.Collection#clear()
     */
    public void clear() {
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.Collection#equals(java.lang.Object)
     */
    public boolean equals(Object x) {
        if (x instanceof QueryColumn) {
            QueryColumn prime = (QueryColumn) x;
            // Two columns are equal when their tables are equal and they hold the same column
            // number.
            return prime.table.equals(table) && (prime.colnum == colnum);
        }

        return false;
    }

    /**
     * Shared values that get returns for BIT cells.
     */
    private final static Integer ONE = new Integer(1);
    private final static Integer ZERO = new Integer(0);

    /**
     * @see java.util.List#get(int)
     */
    public Object get(int row) {
        // Table rows are 1-based, so list index 0 reads table row 1. The type conversions below
        // run only on non-null cells; a null becomes "" unless FusionContext preserves null
        // values.
        Object result = table.getField(row + 1, colnum);
        if (result != null && sqltype == Types.BIT) {
            // An empty string in a BIT column is returned as "" rather than cast, so it never
            // becomes 0.
            if (result instanceof String && ((String) result).length() == 0) {
                // result is fine
            } else
                result = Cast._boolean(result) ? ONE : ZERO;
        }
        else if (result != null && sqltype == Types.CLOB && result instanceof char[]) {
            // Large-text cells stored as char arrays are returned as Strings, here and in the two
            // branches below.
            result = new String((char[]) result);
        } else if (result != null && sqltype == Types.NCLOB && result instanceof char[]) {
            result = new String((char[]) result);
        } else if (result != null && sqltype == Types.SQLXML && result instanceof char[]) {
            result = new String((char[]) result);
        } else if (result == null && !FusionContext.isPreserveNullValues())
            result =  "";

        // Dates in a file list are formatted by the default locale
        if (table instanceof FileListTable)
        {
        	if (result instanceof Date)
        	{
        		DateFormat formatter;
	    		Locale locale = Locale.getDefault();
	    		// Japanese locales get a year-first 12-hour pattern with an AM/PM marker, and US
	    		// or English get a month-first one. Any other locale, including Locale.UK because
	    		// it is not equal to Locale.ENGLISH, gets the SHORT date and time style of the
	    		// default locale.
	    		if ( locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE) )
	    		{
	    			formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
	    		}
	    		else if ( locale.equals(Locale.US) || locale.equals(Locale.ENGLISH))
	    		{
	    			 formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	    		}
	    		else
	    		{
	    			formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	    		}
		       // Callers of a file-list column receive a String here, never a Date.
		       result = formatter.format(result);
        	}
        }
        return result;
    }

    /**
     * @see java.util.List#set(int, java.lang.Object)
     */
    public Object set(int row, Object value) {
        // The old value is read through get before the write, so it comes back converted: "" for a
        // null cell, or the formatted text for a file-list date.
        Object result = get(row);
        table.setField(row + 1, colnum, value);
        return result;
    }

    /**
     * @see java.util.List#add(int, java.lang.Object)
     */
    public void add(int pos, Object value) {
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.List#remove(int)
     */
    public Object remove(int pos) {
        throw new QueryColumnStructureChangeException("");
    }

    /**
     * @see java.util.List#indexOf(java.lang.Object)
     */
    public int indexOf(Object needle) {
        for (int i = 0; i < size(); i++)
            if (Objects.equals(needle, get(i))) return i;
        // Returns -1 for no match, including when the column is empty.
        return -1;
    }

    /**
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    public int lastIndexOf(Object needle) {
        int result = -1;
        // Scans the whole column forward and keeps the last matching index instead of stopping
        // early.
        for (int i = 0; i < size(); i++)
            if (Objects.equals(needle, get(i))) result = i;
        return result;
    }

    /**
     * @see java.util.List#listIterator()
     */
    public ListIterator listIterator() {
        return new QueryColumnIterator(this);
    }

    /**
     * @see java.util.List#listIterator(int)
     */
    public ListIterator listIterator(int pos) {
        // pos is not checked here; hasNext is false when pos is at or past size, and previous then
        // reads row pos - 1.
        return new QueryColumnIterator(this, pos);
    }

    /**
     * @see java.util.List#subList(int, int)
     */
    public List subList(int start, int end) {
        throw new UnsupportedOperationException();
    }

    public class QueryColumnIterator implements ListIterator {
        private int pos;
        private QueryColumn qCol;
        /**
         * Index of the element most recently returned by next or previous; set writes to that row.
         */
        private int last = -1;

        public QueryColumnIterator(QueryColumn c) { this(c,0); }

        public QueryColumnIterator(QueryColumn c, int pos) {
            qCol = c;
            this.pos = pos;
        }

        public boolean hasNext() { return pos < qCol.size(); }

        /**
         * next reads at pos and then advances, while previous steps back first, so next followed
         * by previous returns the same element.
         */
        public Object next() { return qCol.get(last = pos++); }

        public boolean hasPrevious() { return pos > 0; }

        public Object previous() { return qCol.get(last = --pos); }

        public int nextIndex() { return pos; }

        public int previousIndex() { return pos - 1; }

        public void remove() { throw new QueryColumnStructureChangeException("remove"); }

        public void set(Object value) { qCol.set(last, value); }

        public void add(Object o) { throw new QueryColumnStructureChangeException("add"); }
    } // class QueryColumnIterator

    /**
     * methodName is "remove" or "add" when thrown by the iterator, and empty when thrown by
     * QueryColumn's own List methods.
     */
    public class QueryColumnStructureChangeException extends ExpressionException
    {
    	private static final long serialVersionUID = 1L; 
        /** The name of the method that threw this exception. */
        public String methodName;

        public QueryColumnStructureChangeException(String methodName) {
            this.methodName = methodName;
        }

    } // class QueryColumnStructureChangeException
} // class QueryColumn
