/*
 * Renders form tags (grid, slider, textarea) through the shared test server and matches fragments
 * of the HTML and JSON they write. `page` rewrites `form.cfm` on each call. Grid tests read a
 * two-row query made by `cfdbinfo` from the table set up once in `table`. The last test expects
 * each misused tag to give a 500 that names its exception.
 */
package coldfusion.tagext.html.form;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.test.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormControlsTest {
	private static final TestServer server = TestServer.shared();
	/** A query of two rows: the columns of the table grid_items, from cfdbinfo. */
	private static final String QUERY = "<cfdbinfo type='columns' datasource='mariadb' table='grid_items' name='q'>";

	@BeforeAll
	static void table() throws Exception {
		// The table is recreated with two columns, so `cfdbinfo` returns exactly two rows, one for
		// id and one for label.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS grid_items");
			s.execute("CREATE TABLE grid_items (id INT, label VARCHAR(20))");
		}
	}

	private static String page(String text) throws Exception {
		// The page is rewritten before each request; a status other than 200 fails with the body
		// as the message.
		TestServer.Response r = server.page("form.cfm", text).get("/form.cfm");
		assertEquals(200, r.status, r.body);
		return r.body;
	}

	@Test
	void gridOfAQueryAndItsXmlForm() throws Exception {
		String body = page(QUERY + "<cfform name='f1'><cfgrid name='g' query='q'></cfgrid></cfform><cfoutput>#q.columnList#</cfoutput>");
		// The grid writes an empty div and an HTML table, with ids built from "cfgrid" plus the
		// grid name.
		assertTrue(body.startsWith("<form name=\"f1\" id=\"f1\" action=\"/form.cfm\" method=\"post\">\n\n<div id=\"cfgridg\"></div><table id=\"cfgridg_table\">\n<tr><th>TABLE_CAT</th>"), body);
		assertTrue(body.contains("<td>grid_items</td><td>id</td>") && body.contains("<td>grid_items</td><td>label</td>"), body);
		// The control's config is stored under "__CFGRID__" plus the form and grid names.
		assertTrue(body.contains("<script type=\"application/json\" id=\"cfgridg_config\">{\"name\":\"__CFGRID__f1__g\",\"columns\":[\"TABLE_CAT\","), body);
		assertTrue(body.contains("<script type=\"application/json\" id=\"f1_fields\">{\"__CFGRID__f1__g\":{\"tag\":\"CFGRID\""), body);
		// `columnList` ends with CFGRIDROWINDEX, because the grid adds a row-number column to the
		// query.
		assertTrue(body.endsWith(",IS_GENERATEDCOLUMN,CFGRIDROWINDEX"), "the grid numbers the query's rows: " + body);

		// In XML form no table is written; the grid variable holds XML with the declared column
		// and defaults of 300 × 300 and Browse mode.
		body = page(QUERY + "<cfform name='f1'><cfgrid name='g' query='q' format='xml'><cfgridcolumn name='COLUMN_NAME' header='Column'></cfgrid></cfform><cfoutput>#g#</cfoutput>");
		assertFalse(body.contains("<table"), body);
		assertTrue(body.endsWith("</form><grid height=\"300\" name=\"g\" selectMode=\"Browse\" width=\"300\"><columns><column header=\"Column\" name=\"COLUMN_NAME\"/></columns>"
				+ "<rows><row><cell>id</cell></row><row><cell>label</cell></row></rows></grid>"), body);
	}

	@Test
	void boundGridWithDeclaredColumnsAndGridOfRows() throws Exception {
		String body = page("<cfform name='f'><cfgrid name='g' id='gid' bind='url:data.cfm?page={cfgridpage}' width='400'>"
				+ "<cfgridcolumn name='a' header='A'><cfgridcolumn name='b'></cfgrid></cfform>");
		assertTrue(body.contains("<div id=\"cfgridgid\" style=\"width:400px;\"></div><table id=\"cfgridgid_table\">\n<tr><th>A</th><th>b</th></tr>\n</table>"), body);
		// Each brace placeholder in the bind URL is listed as a field, and the bind runs on load.
		assertTrue(body.contains("\"bind\":{\"url\":\"data.cfm?page={cfgridpage}\",\"fields\":[\"cfgridpage\"]},\"bindOnLoad\":true"), body);

		body = page("<cfform name='f'><cfgrid name='g'><cfgridcolumn name='a'><cfgridcolumn name='b'><cfgridcolumn name='c'>"
				+ "<cfgridrow data='1;2' delimiter=';'><cfgridrow data='x,y,z,w'></cfgrid></cfform>");
		// Rows are split by their delimiter and fitted to three columns: "1;2" gets an empty third
		// cell, and "w" from "x,y,z,w" is dropped.
		assertTrue(body.contains("<tr><th>a</th><th>b</th><th>c</th></tr>\n<tr><td>1</td><td>2</td><td></td></tr>\n<tr><td>x</td><td>y</td><td>z</td></tr>\n</table>"), body);
	}

	@Test
	void sliderControl() throws Exception {
		String body = page("<cfform name='f'><cfslider name='s' range='0,100' value='40' width='200px' onChange='moved(this)'></cfform>");
		assertTrue(body.contains("\n<div id=\"cfsliders\" style=\"width:200px;height:20px;\"></div>"
				+ "<input type=\"range\" name=\"s\" id=\"s\" min=\"0\" max=\"100\" value=\"40\" onchange=\"moved(this)\">"), body);
		// A range of just "5" gives min 5 and max 100, and a missing value starts at the minimum,
		// written as 5.0.
		assertTrue(page("<cfslider name='t' range='5'>").contains("min=\"5\" max=\"100\" value=\"5.0\""), "no value starts at the minimum");
	}

	@Test
	void textareaWithBodyChecksAndPreservedData() throws Exception {
		String tag = "<cftextarea name='c' maxlength='20' required='true' validate='maxlength' validateat='onBlur' message='Too long'>Hello & <b></cftextarea>";
		String body = page("<cfform name='f'>" + tag + "</cfform>");
		// The body is escaped; maxlength 20 adds a key handler, and validateat onBlur adds the
		// length check with the message.
		assertTrue(body.contains("<script type=\"text/javascript\">if (window.ColdFusion) ColdFusion.required['c']=true;</script>\n"
				+ "<textarea name=\"c\"  id=\"c\" onKeyPress=\"return (window.event.keyCode != 8 && this.value.length >= 20) ? false : true; \" "
				+ " onBlur=\"var v=this.value; if (v=='' || v.length>20) alert('Too long');\">Hello &amp; &lt;b&gt;</textarea>"), body);
		assertTrue(body.contains("\"c\":{\"tag\":\"TEXTAREA\",\"required\":true,\"validate\":\"MAXLENGTH\",\"maxLength\":20,\"message\":\"Too long\"}"), body);

		body = page("<cfform name='f'><cftextarea name='r' rows='4' richtext='true' width='640' height='200'></cftextarea></cfform>");
		// With rich text, width and height go into the JSON config, and rows stays on the
		// textarea.
		assertTrue(body.contains(" rows=\"4\" ") && body.contains("\"width\":\"640\",\"height\":\"200\""), body);

		server.page("form.cfm", "<cfform name='f' preserveData='true'>" + tag + "</cfform>");
		body = server.request("POST", "/form.cfm", "127.0.0.1", "c=posted+%22text%22").body;
		// With `preserveData`, the posted value replaces the tag body and its quotes are escaped.
		assertTrue(body.contains(">posted &quot;text&quot;</textarea>"), body);
	}

	@Test
	void checksOfGridAndSlider() throws Exception {
		// Each case pairs markup with the exception name expected in the 500 body: a grid outside
		// a form, a blank name, query with bind, an unknown query column, and a non-numeric range.
		String[][] cases = { { "<cfgrid name='g' bind='url:x'><cfgridcolumn name='a'></cfgrid>", "MissingAncestorException: tag=cfgrid, ancestor=FormTag" },
				{ "<cfform><cfgrid name=' '></cfgrid></cfform>", "EmptyGridNameException" },
				{ "<cfform><cfgrid name='g' query='q' bind='url:x'></cfgrid></cfform>", "InvalidAJAXGridAttributeCombinationException" },
				{ QUERY + "<cfform><cfgrid name='g' query='q'><cfgridcolumn name='nosuch'></cfgrid></cfform>",
						"IllegalQueryColumnException" },
				{ "<cfslider name='s' range='a,b'>", "IllegalRangeException" } };
		for (String[] c : cases) {
			TestServer.Response r = server.page("form.cfm", c[0]).get("/form.cfm");
			assertEquals(500, r.status, r.body);
			assertTrue(r.body.contains(c[1]), c[0] + ": " + r.body);
		}
	}
}
