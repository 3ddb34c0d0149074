/*
 * Checks cfdbinfo on pages against two local databases reached through the data sources mariadb
 * and postgresql. Before the pages run, schema() recreates a parent table, a child table with a
 * foreign key to it, and one procedure through JDBC, so the counts asserted stay fixed. The second
 * test runs invalid attribute sets and expects a 500 page naming each error.
 */
package coldfusion.tagext.sql;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.test.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DBInfoTagTest {
	private static final TestServer server = TestServer.shared();

	private static TestServer.Response page(String text) throws Exception {
		return server.page("dbinfo.cfm", text).get("/dbinfo.cfm");
	}

	/**
	 * The child is dropped before the parent because its foreign key blocks dropping the parent
	 * first. The procedure syntax differs per database, so the caller passes it in.
	 */
	private static void schema(String url, String user, String proc) throws Exception {
		try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS dbinfo_child");
			s.execute("DROP TABLE IF EXISTS dbinfo_parent");
			s.execute("DROP PROCEDURE IF EXISTS dbinfo_proc");
			s.execute("CREATE TABLE dbinfo_parent (id INT PRIMARY KEY)");
			s.execute("CREATE TABLE dbinfo_child (id INT PRIMARY KEY, parent_id INT, "
					+ "FOREIGN KEY (parent_id) REFERENCES dbinfo_parent (id))");
			s.execute(proc);
		}
	}

	@Test
	void everyTypeAgainstMariaDBAndPostgreSQL() throws Exception {
		schema("jdbc:mariadb://127.0.0.1:3306/test", "root", "CREATE PROCEDURE dbinfo_proc() SELECT 1");
		schema("jdbc:postgresql://127.0.0.1:5432/test", "postgres",
				"CREATE PROCEDURE dbinfo_proc() LANGUAGE SQL AS $$ SELECT 1 $$");
		// One page runs every type against the data source name DS, which is replaced per
		// database.
		String tags = "<cfdbinfo type='version' datasource='DS' name='v'>"
				+ "<cfdbinfo type='tables' datasource='DS' pattern='dbinfo_child' name='t'>"
				+ "<cfdbinfo type='columns' datasource='DS' table='dbinfo_child' pattern='parent%' name='c'>"
				+ "<cfdbinfo type='index' datasource='DS' table='dbinfo_parent' name='i'>"
				+ "<cfdbinfo type='foreignkeys' datasource='DS' table='dbinfo_child' name='f'>"
				+ "<cfdbinfo type='procedures' datasource='DS' pattern='dbinfo_proc' name='p'>"
				+ "<cfdbinfo type='dbnames' datasource='DS' name='d'><cfdbinfo type='CLIENTINFO' datasource='DS' name='ci'>"
				+ "<cfdbinfo type='tables' datasource='DS' pattern='dbinfo_%' name='all'>"
				+ "<cfdbinfo type='tables' datasource='DS' pattern='no_such_table' name='none'>"
				+ "<cfoutput>#v.DATABASE_PRODUCTNAME#|#t.recordCount#:#t.TABLE_NAME#|#c.COLUMN_NAME#|#i.COLUMN_NAME#|"
				+ "#f.PKTABLE_NAME#.#f.PKCOLUMN_NAME#|#p.PROCEDURE_NAME#|#d.recordCount#|#ci.recordCount#|#all.recordCount#|[#none.TABLE_NAME#]</cfoutput>";
		for (String[] db : new String[][] { { "mariadb", "MariaDB" }, { "postgresql", "PostgreSQL" } }) {
			TestServer.Response r = page(tags.replace("DS", db[0]));
			assertEquals(200, r.status, r.body);
			// Expected in order: the product name, one table for the exact pattern, the parent_id
			// column, the parent's key column id, the foreign key target dbinfo_parent.id, the
			// procedure, at least one database name, one client info row, two tables for dbinfo_%,
			// and an empty value when nothing matches.
			assertTrue(r.body.matches(db[1] + "\\|1:dbinfo_child\\|parent_id\\|id\\|dbinfo_parent\\.id\\|dbinfo_proc\\|[1-9]\\d*\\|1\\|2\\|\\[\\]"),
					r.body);
		}
	}

	@Test
	void attributeRulesAndDataSourceErrors() throws Exception {
		String[][] cases = { { "type='version' table='x'", "DBInfoAttributeException" },
				{ "type='dbnames' pattern='x'", "DBInfoAttributeException" },
				{ "type='columns'", "MissingAttributeException: attribute=table" },
				{ "type='bogus'", "InvalidTypeException" }, { "type=''", "InvalidAttributeValueException: attribute=type" },
				{ "type='tables' datasource='nosuch'", "DataSourceException: dsn=nosuch" },
				{ "type='tables' username='root' password='wrong'", "Access denied" } };
		for (String[] c : cases) {
			// Cases that give no datasource are run against mariadb. The wrong password surfaces
			// the database's "Access denied" text on the page.
			String attrs = c[0].contains("datasource") ? c[0] : c[0] + " datasource='mariadb'";
			TestServer.Response r = page("<cfdbinfo " + attrs + " name='x'>");
			assertEquals(500, r.status, c[0]);
			assertTrue(r.body.contains(c[1]), r.body);
		}
	}
}
