/*
 * Exercises cfthrow through the shared test server. Each case writes throw.cfm, fetches it, and
 * checks either the 500 error page or, inside cftry, the fields of the caught error. The error
 * helper asserts the 500 status before it returns the body, so a page that unexpectedly succeeds
 * fails there, with its body as the message.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CustomException;
import coldfusion.server.ServiceFactory;
import coldfusion.test.TestServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThrowTagTest {
	private static final TestServer server = TestServer.shared();

	private static String error(String page) throws Exception {
		server.page("throw.cfm", page);
		TestServer.Response r = server.get("/throw.cfm");
		assertEquals(500, r.status, r.body);
		return r.body;
	}

	@Test
	void customTypeWithMessageAndDetail() throws Exception {
		// The message comes from an interpolated variable, and the page must still end with a 500
		// even though text follows the tag. The error heading carries the custom type.
		String body = error("<cfset m = \"Out of stock\"><cfthrow type=\"Shop.Stock\" message=\"#m#\" detail=\"item 7\">after");
		assertTrue(body.contains("<h1>Shop.Stock</h1>") && body.contains("Out of stock") && body.contains("item 7"), body);
		// Without a type attribute, the heading shows Application.
		assertTrue(error("<cfthrow message=\"plain\">").contains("<h1>Application</h1>"));
		// extendedinfo is never set, so it prints empty between the brackets, which gives E42[].
		server.page("throw.cfm", "<cftry><cfthrow type=\"My.Err\" message=\"m\" errorcode=\"E42\"><cfcatch type=\"My.Err\">"
				+ "<cfoutput>#cfcatch.errorcode#[#cfcatch.extendedinfo#]</cfoutput></cfcatch></cftry>");
		assertEquals("E42[]", server.get("/throw.cfm").body);
	}

	@Test
	void debuggerReceivesTheErrorWhenDebuggingIsOn() throws Exception {
		// The server runs in this JVM, so the property takes effect for the next request. It is
		// cleared in finally so later tests on the shared server run with debugging off.
		System.setProperty("coldfusion.debugging.enabled", "true");
		try {
			error("<cfthrow type=\"Debug.Me\" message=\"seen\">");
			assertTrue(ServiceFactory.getDebuggingService().getDebugger().getEvents().stream()
					.anyMatch(e -> e.get("exception") instanceof CustomException && "Debug.Me".equals(((CustomException) e.get("exception")).getType())));
		} finally {
			System.clearProperty("coldfusion.debugging.enabled");
		}
	}

	@Test
	void javaExceptionClassByName() throws Exception {
		String body = error("<cfthrow type=\"java.lang.IllegalStateException\" message=\"boom\">");
		assertTrue(body.contains("<h1>java.lang.IllegalStateException</h1>") && body.contains("boom"), body);
	}

	@Test
	void reservedTypeRefused() throws Exception {
		// Database is refused as a type value. The page fails on the attribute itself, and the
		// error names the rejected value.
		String body = error("<cfthrow type=\"Database\" message=\"x\">");
		assertTrue(body.contains("InvalidTagAttributeException") && body.contains("value=Database"), body);
	}
}
