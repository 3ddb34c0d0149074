/*
 * Tests `QueryTable` as built by the query functions. It is read as a JDBC `ResultSet` and driven
 * through the custom-tag `Query` interface, and copied by `Cloner`. `people` gives three rows of
 * name and age plus an integer idx column 1–3. Row and column numbers are 1-based in both
 * interfaces.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Cloner;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;

import com.cydarex.cfx.Query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryTableTest {

	/** QueryNew, QueryAddRow, QuerySetCell and QueryAddColumn, as the grid tag builds its query. */
	private static QueryTable people() {
		QueryTable q = QueryFunction.QueryNew("name,age");
		String[][] data = { { "Bo", "30" }, { "Al", "4" }, { "Cy", "100" } };
		for (String[] row : data) {
			QueryFunction.QueryAddRow(q);
			QueryFunction.QuerySetCell(q, "NAME", row[0]);
			// Column names in `QuerySetCell` match without regard to case ("NAME" writes to name).
			QueryFunction.QuerySetCell(q, "age", row[1]);
		}
		QueryFunction.QueryAddColumn(q, "idx", "CF_SQL_INTEGER", List.of(1, 2, 3));
		return q;
	}

	@Test
	void queryBuiltRowByRowReadsAsResultSet() throws SQLException {
		ResultSet rs = people();
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(3, md.getColumnCount());
		assertEquals("idx", md.getColumnName(3));
		assertEquals(Types.INTEGER, md.getColumnType(3));
		// `findColumn` also ignores case.
		int name = rs.findColumn("Name"), idx = rs.findColumn("IDX");
		List<String> read = new ArrayList<>();
		while (rs.next())
			read.add((rs.isFirst() ? "first:" : "") + rs.getString(name) + rs.getInt(idx));
		assertEquals(List.of("first:Bo1", "Al2", "Cy3"), read);
		assertFalse(rs.next());
	}

	@Test
	void missingColumnIsZeroAndReadingItFails() throws SQLException {
		QueryTable q = people();
		// An unknown column gives 0 instead of an exception, and reading column 0 then fails.
		assertEquals(0, q.findColumn("nope"));
		q.next();
		assertThrows(SQLException.class, () -> q.getString(q.findColumn("nope")));
		q.beforeFirst();
		// Before the first row there is no current row to read.
		assertThrows(SQLException.class, () -> q.getString(1));
	}

	/** Written against the custom-tag interface only. */
	private static String customTag(Query q) {
		// `addRow` returns the index of the new row, here 4.
		int row = q.addRow();
		q.setData(row, q.getColumnIndex("name"), "Di");
		q.setData(row, q.getColumnIndex("age"), "25");
		// The order Al4 Di25 Bo30 Cy100 shows ages compared as numbers; as text, "100" would sort
		// before "25".
		q.sort("age");
		StringBuilder sb = new StringBuilder();
		for (int r = 1; r <= q.getRowCount(); r++)
			sb.append(q.getData(r, 1)).append(q.getData(r, 2)).append(' ');
		// Sorting by name descending puts Di first.
		q.sort(q.getColumnIndex("name"), "desc");
		return sb.append(q.getData(1, 1)).toString();
	}

	@Test
	void queryServesCustomTagCode() {
		QueryTable q = people();
		assertEquals("Al4 Di25 Bo30 Cy100 Di", customTag(q));
		assertArrayEquals(new String[] { "name", "age", "idx" }, q.getColumns());
		assertEquals("", q.getData(1, 3), "the added row has no idx: null reads as empty text");
	}

	@Test
	void rowOrColumnOutOfRange() {
		Query q = people();
		// Row 0, row 4, column 4 and column 0 all lie outside the 3 × 3 table.
		assertThrows(IndexOutOfBoundsException.class, () -> q.getData(0, 1));
		assertThrows(IndexOutOfBoundsException.class, () -> q.getData(4, 1));
		assertThrows(IndexOutOfBoundsException.class, () -> q.getData(1, 4));
		assertThrows(IndexOutOfBoundsException.class, () -> q.setData(1, 0, "x"));
	}

	@Test
	void clonerCopiesValues() throws Throwable {
		Struct s = new Struct();
		s.put("Key", "v");
		// The copy is a separate `Struct` whose keys ignore case, so putting "key" into it leaves
		// the original's "Key" as it was.
		Map copy = (Map) Cloner.clone((Cloneable) s);
		copy.put("key", "w");
		assertEquals("v", s.get("KEY"));
		assertInstanceOf(Struct.class, copy);

		ArrayList<Object> list = new ArrayList<>(List.of(1));
		Object listCopy = Cloner.clone((Cloneable) list);
		assertEquals(list, listCopy);
		assertNotSame(list, listCopy);

		int[] array = { 1, 2 };
		int[] arrayCopy = (int[]) Cloner.clone((Object) array);
		assertArrayEquals(array, arrayCopy);
		assertNotSame(array, arrayCopy);

		QueryTable q = people();
		QueryTable qc = (QueryTable) Cloner.clone((Object) q);
		qc.setField(1, 1, "Zed");
		qc.addRow();
		assertEquals("Bo", q.getField(1, 1));
		assertEquals(3, q.getRowCount());
		// Rows are copied but their values are not: the same object sits in both.
		assertSame(q.getField(2, 3), qc.getField(2, 3));

		// An exception clones to a map holding its message and class name.
		Map err = (Map) Cloner.clone((Object) new IllegalStateException("boom"));
		assertEquals("boom", err.get("message"));
		assertEquals(IllegalStateException.class.getName(), err.get("TYPE"));
	}
}
