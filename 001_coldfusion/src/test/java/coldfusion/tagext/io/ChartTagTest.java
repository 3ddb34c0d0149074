/*
 * Runs the chart tags end to end by writing a CFML page to the shared test server, fetching it,
 * and checking the response. For HTML output, graphs pulls the JSON argument of the rendered
 * cfchart.render call out of the body with RENDER and returns its graphset array. PNG output is
 * checked by decoding the inline data URL and reading its pixels. Every helper call rewrites the
 * same chart.cfm before requesting it, so each request sees only the page text passed in that
 * call. Failing tag checks are expected to give status 500 with the exception name in the body.
 */
package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.test.TestServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ChartTagTest {
	private static final TestServer server = TestServer.shared();
	/**
	 * The backreference \1 makes the script render the same cfchartset id that the div declares.
	 * Group 2 captures the JSON second argument, up to the last ");" before the closing script
	 * tag.
	 */
	private static final Pattern RENDER = Pattern.compile("<div id=\"(cfchartset\\d+)\"></div>\\s*<script type=\"text/javascript\">cfchart\\.render\\(\"\\1\", (.*)\\);</script>");

	private static TestServer.Response page(String text) throws Exception {
		// Writing and fetching in one step means a call replaces whatever page the previous call
		// left.
		return server.page("chart.cfm", text).get("/chart.cfm");
	}

	/** The graphs of the page's one chart set, from the JSON its script hands to the client library. */
	private static JsonNode graphs(String text) throws Exception {
		TestServer.Response r = page(text);
		assertEquals(200, r.status, r.body);
		Matcher m = RENDER.matcher(r.body);
		assertTrue(m.find(), r.body);
		// Only the first match is parsed, so on a page with several chart sets the later ones are
		// ignored. get yields null when the JSON has no graphset key.
		return new ObjectMapper().readTree(m.group(2)).get("graphset");
	}

	/**
	 * The two series cover different items: 2023 has Q1 and Q2, while 2024 has Q1 and Q3. The x
	 * scale is therefore the union Q1,Q2,Q3 in first-seen order, and a series gets 0 where it
	 * lacks an item, giving [10,20,0] and [15,0,5.5].
	 */
	private static final String SERIES = "<cfchartseries label='2023'><cfchartdata item='Q1' value='10'><cfchartdata item='Q2' value='20'></cfchartseries>"
			+ "<cfchartseries label='2024'><cfchartdata item='Q1' value='15'><cfchartdata item='Q3' value='5.5'></cfchartseries>";

	@Test
	void htmlBarChartWithTwoSeries() throws Exception {
		TestServer.Response r = page("<cfchart format='html' type='bar' title='Sales'>" + SERIES + "</cfchart>");
		// HTML output must begin with the client script include; the last assertion checks that
		// this script is actually served.
		assertTrue(r.body.startsWith("<script type=\"text/javascript\" src=\"/package/cfajax.js\"></script>"), r.body);
		// The same page is requested a second time through graphs, which rewrites chart.cfm and
		// parses the chart JSON.
		JsonNode g = graphs("<cfchart format='html' type='bar' title='Sales'>" + SERIES + "</cfchart>").get(0);
		assertEquals("bar", g.get("type").asText());
		assertEquals("Sales", g.get("title").get("text").asText());
		assertEquals("[\"Q1\",\"Q2\",\"Q3\"]", g.get("scale-x").get("values").toString());
		assertEquals("2023", g.get("series").get(0).get("text").asText());
		assertEquals("[10,20,0]", g.get("series").get(0).get("values").toString());
		assertEquals("[15,0,5.5]", g.get("series").get(1).get("values").toString());
		assertEquals(200, server.get("/package/cfajax.js").status);
	}

	@Test
	void seriesFromQueryAndChartQuerySharedByTwoSeries() throws Exception {
		// Recreates chart_cols in the test database so that cfdbinfo reports exactly these three
		// columns, in declared order.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS chart_cols");
			s.execute("CREATE TABLE chart_cols (region VARCHAR(12), amount INT, note VARCHAR(30))");
		}
		// The first chart binds the query on its series. The second binds query and itemColumn on
		// the chart, and both of its series inherit them while each chooses its own valueColumn.
		JsonNode graphs = graphs("<cfdbinfo type='columns' datasource='mariadb' table='chart_cols' name='cols'><cfchartset format='html'>"
				+ "<cfchart><cfchartseries query='cols' itemColumn='COLUMN_NAME' valueColumn='COLUMN_SIZE'></cfchart>"
				+ "<cfchart query='cols' itemColumn='COLUMN_NAME'><cfchartseries valueColumn='COLUMN_SIZE'><cfchartseries valueColumn='ORDINAL_POSITION'></cfchart>"
				+ "</cfchartset>");
		assertEquals("[\"region\",\"amount\",\"note\"]", graphs.get(0).get("scale-x").get("values").toString());
		// COLUMN_SIZE is 12 and 30 for the VARCHAR columns, and the assertion expects 10 for the
		// INT column.
		assertEquals("[12,10,30]", graphs.get(0).get("series").get(0).get("values").toString());
		JsonNode shared = graphs.get(1);
		assertEquals("[\"region\",\"amount\",\"note\"]", shared.get("scale-x").get("values").toString());
		assertEquals("[12,10,30]", shared.get("series").get(0).get("values").toString());
		// ORDINAL_POSITION numbers the columns from 1.
		assertEquals("[1,2,3]", shared.get("series").get(1).get("values").toString());
	}

	@Test
	void pngImageWithWatermarkOrIntoVariable() throws Exception {
		TestServer.Response r = page("<cfchart format='png' chartwidth='300' chartheight='200'>" + SERIES + "</cfchart>");
		// The img tag must carry the requested 300 by 200 size, and group 1 captures the base64
		// PNG data.
		Matcher m = Pattern.compile("<img src=\"data:image/png;base64,([^\"]+)\" width=\"300\" height=\"200\"").matcher(r.body);
		assertTrue(m.find(), r.body);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
		BufferedImage watermark = ImageIO.read(getClass().getClassLoader().getResource("watermark.png"));
		// The pixel just inside the chart's corner is compared with the top-left colour of the
		// watermark.png resource on the test class path.
		assertEquals(watermark.getRGB(0, 0), image.getRGB(1, 1), "the watermark fills the background");
		r = page("<cfchart format='png' name='img'>" + SERIES + "</cfchart><cfoutput>#img#</cfoutput>");
		// With name set, the image bytes go into the variable instead of the page. Printing a Java
		// byte array shows its default text, which starts with "[B@".
		assertTrue(!r.body.contains("<img") && r.body.contains("[B@"), "a byte array in the variable, no image shown: " + r.body);
	}

	@Test
	void chartsetRendersBothCharts() throws Exception {
		JsonNode graphs = graphs("<cfchartset format='html' layout='1x2'><cfchart type='line' title='A'>" + SERIES
				+ "</cfchart><cfchart type='pie' title='B'><cfchartseries dataLabelStyle='columnlabel'><cfchartdata item='x' value='1'>"
				+ "<cfchartdata item='y' value='3'></cfchartseries></cfchart></cfchartset>");
		assertEquals(2, graphs.size());
		assertEquals("line", graphs.get(0).get("type").asText());
		assertEquals("B", graphs.get(1).get("title").get("text").asText());
		// On a pie series, dataLabelStyle columnlabel is expected to produce value-box text %t.
		assertEquals("%t", graphs.get(1).get("series").get(1).get("value-box").get("text").asText(), "pie labels by the chart's type");
	}

	@Test
	void xmlStyleAndColourNames() throws Exception {
		// The style attribute is XML: is3D turns bar into bar3d, and the title's font-family is
		// carried over. The colour names red and navy become #FF0000 and #000080.
		JsonNode g = graphs("<cfchart format='html' type='bar' title='T' style='<frameChart is3D=\"yes\" foreground=\"red\"><title font-family=\"Arial\"/></frameChart>'>"
				+ "<cfchartseries label='s' seriesColor='navy'><cfchartdata item='a' value='1'></cfchartseries></cfchart>").get(0);
		assertEquals("bar3d", g.get("type").asText());
		assertEquals("Arial", g.get("title").get("font-family").asText());
		assertEquals("#FF0000", g.get("title").get("color").asText());
		assertEquals("#000080", g.get("series").get(0).get("background-color").asText());
	}

	@Test
	void checksOfTypeFormatAndNesting() throws Exception {
		// Each case pairs a page with text its error body must contain. The cfchartdata case has
		// no enclosing series or chart, and the dimension cases reject a percentage and a word.
		String[][] cases = { { "<cfchart format='html' type='donut'></cfchart>", "InvalidChartTypeException: type=donut" },
				{ "<cfchartset format='png' renderer='html5'></cfchartset>", "InvalidFormatNRendererException" },
				{ "<cfchartset format='gif'></cfchartset>", "InvalidFormatException" },
				{ "<cfchartdata item='a' value='1'>", "MissingAncestorException" },
				{ "<cfchart format='png' chartwidth='50%'></cfchart>", "InvalidDimensionFormatException: value=50%" },
				{ "<cfchart format='html' chartheight='tall'></cfchart>", "InvalidChartAttributeValueException: attr=chartheight, value=tall" } };
		// The cases run one after another, each rewriting chart.cfm.
		for (String[] c : cases) {
			TestServer.Response r = page(c[0]);
			assertEquals(500, r.status, r.body);
			assertTrue(r.body.contains(c[1]), r.body);
		}
	}
}
