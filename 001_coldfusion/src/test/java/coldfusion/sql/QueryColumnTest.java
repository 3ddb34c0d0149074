/*
 * Tests the column view of a query, a `List` whose items are the rows' cells in that column.
 * `letters` builds three rows through the query functions. The tests check reads and writes
 * through the list and its iterator. They also cover null handling that depends on the current
 * `FusionContext`, and copies that do not share rows with the original.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.QueryFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.junit.jupiter.api.Test;

class QueryColumnTest {

	/**
	 * Adding a column of three values grows the empty query to three rows, and `QuerySetCell`
	 * without a row writes the last one. The result is rows a, b, c.
	 */
	private static QueryTable letters() {
		QueryTable q = QueryFunction.QueryNew("letter");
		QueryFunction.QueryAddColumn(q, "flag", "CF_SQL_BIT", List.of("yes", "no", ""));
		QueryFunction.QuerySetCell(q, "letter", "c");
		q.setField(1, 1, "a");
		q.setField(2, 1, "b");
		return q;
	}

	@Test
	void columnIsAListOverTheRows() {
		QueryTable q = letters();
		// Column names are matched without regard to case.
		List col = q.getColumn("LETTER");
		assertEquals(3, col.size());
		assertEquals(List.of("a", "b", "c"), new ArrayList<Object>(col));
		assertEquals("b", col.get(1));
		col.set(1, "B");
		assertEquals("B", q.getField(2, 1));
		// BIT values read as 1 and 0, and the empty string is kept.
		assertEquals(List.of(1, 0, ""), new ArrayList<Object>(q.getColumn("flag")), "BIT reads as 1/0, empty stays");

		ListIterator it = col.listIterator();
		assertEquals("a", it.next());
		it.set("A");
		assertEquals("B", it.next());
		// After next then previous, the last returned item is at index 1 again, so `set` replaces
		// "B".
		assertEquals("B", it.previous());
		it.set("x");
		assertEquals(List.of("A", "x", "c"), new ArrayList<Object>(col));
	}

	@Test
	void nullReadsAsEmptyUnlessNullsArePreserved() {
		QueryTable q = letters();
		q.setField(3, 1, null);
		List col = q.getColumn("letter");
		assertEquals("", col.get(2));
		FusionContext context = new FusionContext();
		context.preserveNullValues = true;
		// `setCurrent` returns the context it replaced, so `finally` can restore it for other
		// tests on this thread.
		FusionContext previous = FusionContext.setCurrent(context);
		try {
			assertNull(col.get(2));
			assertTrue(col.contains(null));
			assertEquals(2, col.indexOf(null));
			assertEquals(2, col.lastIndexOf(null));
		} finally {
			FusionContext.setCurrent(previous);
		}
	}

	@Test
	void columnCopiesDoNotShareRows() throws CloneNotSupportedException {
		QueryTable q = letters();
		QueryColumn col = q.getColumn("letter");
		QueryColumn copy = col.clone();
		QueryColumn dup = (QueryColumn) col.duplicate();
		copy.set(0, "z");
		dup.set(0, "y");
		assertEquals("a", col.get(0));
		assertEquals("z", copy.get(0));
		assertEquals("y", dup.get(0));
		// The column's length is tied to the query's rows, so adding to it throws.
		assertThrows(QueryColumn.QueryColumnStructureChangeException.class, () -> col.add("d"));
	}
}
