/*
 * Renders `.cfm` pages through the shared test server and checks their output, the error page and
 * the 404 for a missing page.
 */
package coldfusion.runtime;

import coldfusion.test.TestServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TemplatePageTest {
	private static final TestServer server = TestServer.shared();

	@Test
	void servesTextOutputAndVariables() throws Exception {
		server.page("hello.cfm", "<!--- a comment --->Hi #x#\n<cfset name = \"Ann #url.id#\"><cfset s.a = 5>"
				+ "<cfoutput>#name# ## #s.a# #variables.name# #cgi.remote_addr#</cfoutput>");
		TestServer.Response r = server.get("/hello.cfm?id=7");
		assertEquals(200, r.status);
		// Outside `cfoutput`, "#x#" stays literal and the comment is dropped; inside, "##" prints
		// one "#" and expressions read the URL, variables and CGI scopes.
		assertEquals("Hi #x#\nAnn 7 # 5 Ann 7 127.0.0.1", r.body);
	}

	@Test
	void unhandledErrorGivesErrorPage() throws Exception {
		server.page("undefined.cfm", "before<cfoutput>#nothing#</cfoutput>");
		TestServer.Response r = server.get("/undefined.cfm");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("<h1>Expression</h1>") && r.body.contains("nothing"), r.body);
		// An unclosed expression fails to compile and also gives 500.
		server.page("bad.cfm", "<cfoutput>#x");
		assertEquals(500, server.get("/bad.cfm").status);
	}

	@Test
	void missingPageIs404() throws Exception {
		assertEquals(404, server.get("/none.cfm").status);
	}
}
