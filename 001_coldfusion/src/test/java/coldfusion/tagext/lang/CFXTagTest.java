/*
 * Tests CFX custom tags, using Hello as the Java tag that the server resolves for both cfx_Hello
 * and cfx_hello. Checks cover written output, a query passed in, the query and variable left
 * behind, debug output, and errors for unknown tags and bad variable names.
 */
package coldfusion.tagext.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.test.TestServer;

import com.cydarex.cfx.CustomTag;
import com.cydarex.cfx.Query;
import com.cydarex.cfx.Request;
import com.cydarex.cfx.Response;

import org.junit.jupiter.api.Test;

class CFXTagTest {
	private static final TestServer server = TestServer.shared();

	/** Greets its name attribute, mentions the first name of its query, and leaves a query and a variable. */
	public static class Hello implements CustomTag {
		public void processRequest(Request request, Response response) {
			response.write(request.getSetting("greeting") + ", " + request.getAttribute("name") + "!");
			Query in = request.getQuery();
			if (in != null)
				response.write(" after " + in.getName() + ":" + in.getData(1, in.getColumnIndex("name")));
			Query out = response.addQuery("visitors", new String[] { "name" });
			out.setData(out.addRow(), 1, request.getAttribute("name"));
			response.setVariable(request.getAttribute("var", "greeting"), "hi " + request.getAttribute("name"));
			response.writeDebug(" [debug]");
		}
	}

	private static TestServer.Response run(String page) throws Exception {
		server.page("cfx.cfm", page);
		return server.get("/cfx.cfm");
	}

	@Test
	void customTagWritesReadsQueryAndSetsVariable() throws Exception {
		// The first call writes no query part and no debug text. The second reads NAME through
		// lower-case name, reads row 1 of lens (Ann), and writes debug text because of the bare
		// debug attribute. After that call, greeting is "hi Bob" and visitors holds Bob.
		TestServer.Response r = run("<cfx_Hello name=\"Ann\"><cfset lens = visitors><cfx_hello NAME=\"Bob\" query=\"lens\" debug> <cfoutput>#greeting# #visitors.name#</cfoutput>");
		assertEquals(200, r.status, r.body);
		assertEquals("Hello, Ann!Hello, Bob! after lens:Ann [debug] hi Bob Bob", r.body);
	}

	@Test
	void unknownTagAndRejectedVariableName() throws Exception {
		TestServer.Response r = run("<cfx_nobody name=\"x\">");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("UnknownCustomTagException") && r.body.contains("cfx_nobody"), r.body);
		// var names the variable to set, and "1 bad" is rejected as a variable name.
		r = run("<cfx_hello name=\"x\" var=\"1 bad\">");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("IllegalArgumentException") && r.body.contains("1 bad"), r.body);
	}
}
