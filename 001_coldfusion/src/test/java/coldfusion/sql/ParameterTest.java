/*
 * Binds `InParameter` values of several SQL types to a prepared statement on both databases. It
 * checks what reads back and that values which cannot be converted are refused. Strings, numbers
 * and null are converted to the declared `java.sql.Types` type before binding.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class ParameterTest {
	/**
	 * "42" binds as an integer, 17 as text, "yes" as a true bit, "12.5" as a decimal read back as
	 * 12.50, and null as an SQL NULL.
	 */
	static final InParameter[] PARAMS = { new InParameter("42", Types.INTEGER, -1, null, null),
			new InParameter(17, Types.VARCHAR, -1, null, null), new InParameter("2024-01-05", Types.DATE, -1, null, null),
			new InParameter("2024-01-05 10:15:30", Types.TIMESTAMP, -1, null, null),
			new InParameter("yes", Types.BIT, -1, null, null), new InParameter("12.5", Types.DECIMAL, 2, null, null),
			new InParameter(null, Types.VARCHAR, -1, null, null) };

	@Test
	void typedValuesAreBoundAndReadBackOnBothDatabases() throws Exception {
		DataSourceSettings.load();
		for (String dsn : new String[] { "mariadb", "postgresql" })
			try (Connection c = DataSourceFactory.getInstance().getDataSource(dsn).getConnection()) {
				// A temporary table belongs to this connection, so the two databases and parallel
				// runs do not collide.
				c.createStatement().execute("CREATE TEMPORARY TABLE params (i INT, v VARCHAR(20), d DATE, t TIMESTAMP, "
						+ "b BOOLEAN, n DECIMAL(10,2), z VARCHAR(20))");
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO params VALUES (?,?,?,?,?,?,?)")) {
					for (int i = 0; i < PARAMS.length; i++)
						PARAMS[i].setStatement(ps, i + 1);
					ps.executeUpdate();
				}
				try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM params")) {
					assertTrue(rs.next(), dsn);
					assertEquals(42, rs.getInt(1));
					assertEquals("17", rs.getString(2));
					assertEquals("2024-01-05", rs.getDate(3).toString());
					assertEquals("2024-01-05 10:15:30.0", rs.getTimestamp(4).toString());
					assertTrue(rs.getBoolean(5));
					assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(6));
					assertNull(rs.getObject(7));
				}
				c.createStatement().execute("DROP TABLE params");
			}
	}

	@Test
	void valuesOfTheWrongTypeAreRefused() throws Exception {
		Object[][] cases = { { "abc", Types.INTEGER, "CF_SQL_INTEGER" }, { "soon", Types.DATE, "CF_SQL_DATE" },
				{ "x", Types.DECIMAL, "CF_SQL_DECIMAL" }, { "maybe", Types.BIT, "CF_SQL_BIT" },
				{ "text", Types.VARBINARY, "CF_SQL_VARBINARY" } };
		for (Object[] c : cases) {
			InParameter p = new InParameter(c[0], (Integer) c[1], -1, null, null);
			// The statement is null, so the conversion must fail before it is used; the exception
			// names the CF_SQL type.
			assertEquals(c[2], assertThrows(Parameter.DataTypeMismatchException.class, () -> p.setStatement(null, 1)).sql_type);
		}
		// 256 is one past the TINYINT range 0–255, and the exception carries the value.
		assertEquals(256, assertThrows(Parameter.NumericValueOutOfRangeException.class,
				() -> Parameter.getMappingValue("256", Types.TINYINT)).value);
	}
}
