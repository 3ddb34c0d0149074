/*
 * Tests the REST layer end to end through the shared test server. A component that declares
 * `rest="true"` and `restpath="items"` is written once before all tests. Requests under
 * `/rest/shop` then reach its functions by HTTP method, sub-path and requested format. The tests
 * also cover a custom response, the generated API docs, and the status codes and bodies given for
 * errors and unknown paths.
 */
package coldfusion.rest;

import coldfusion.test.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestServiceTest {
	/**
	 * One server instance is shared with the other test classes, so pages written here stay in
	 * place and global state must be restored.
	 */
	private static final TestServer server = TestServer.shared();

	@BeforeAll
	static void components() throws Exception {
		// Each function answers one case checked below; `made` builds its own response through
		// `restSetResponse`, and `fail` reads an undefined variable.
		server.page("shop/Items.cfc", "<cfcomponent rest=\"true\" restpath=\"items\" hint=\"The items\">"
				+ "<cffunction name=\"list\" access=\"remote\" httpmethod=\"GET\"><cfreturn listToArray(\"1,two\")></cffunction>"
				+ "<cffunction name=\"one\" access=\"remote\" httpmethod=\"GET\" restpath=\"{id}\" produces=\"text/plain\">"
				+ "<cfargument name=\"id\" restargsource=\"path\"><cfreturn \"item \" & id></cffunction>"
				+ "<cffunction name=\"add\" access=\"remote\" httpmethod=\"POST\" produces=\"text/plain\"><cfreturn \"added\"></cffunction>"
				+ "<cffunction name=\"drop\" access=\"remote\" httpmethod=\"DELETE\" restpath=\"{id}\" produces=\"text/plain\">"
				+ "<cfargument name=\"id\"><cfreturn \"dropped \" & id></cffunction>"
				+ "<cffunction name=\"made\" access=\"remote\" httpmethod=\"PUT\"><cfset r.status = 201><cfset r.content = \"made\">"
				+ "<cfset r.headers.Location = \"/rest/shop/items/1\"><cfset restSetResponse(r)></cffunction>"
				+ "<cffunction name=\"find\" access=\"remote\" httpmethod=\"POST\" restpath=\"find\" produces=\"text/plain\">"
				+ "<cfargument name=\"q\" restargsource=\"query\"><cfargument name=\"f\" restargsource=\"form\"><cfreturn q & f></cffunction>"
				+ "<cffunction name=\"fail\" access=\"remote\" httpmethod=\"GET\" restpath=\"fail\"><cfreturn nothing></cffunction>"
				+ "</cfcomponent>");
	}

	@Test
	void callsFunctionsByMethodPathAndFormat() throws Exception {
		// A function without `produces` answers in JSON by default: the list "1,two" becomes
		// `["1","two"]`.
		TestServer.Response r = server.get("/rest/shop/items");
		assertEquals(200, r.status, r.body);
		assertEquals("[\"1\",\"two\"]", r.body);
		// A `.xml` or `.json` suffix on the path picks the output format of the same function.
		r = server.get("/rest/shop/items.xml");
		assertTrue(r.headers.get("Content-Type").startsWith("application/xml"), r.headers.toString());
		assertEquals("<array><item><string>1</string></item><item><string>two</string></item></array>", r.body);
		r = server.get("/rest/shop/items.json");
		assertTrue(r.headers.get("Content-Type").startsWith("application/json"), r.headers.toString());
		// The `{id}` template binds the segment 7 to the path argument, giving "item 7" as plain
		// text with UTF-8 added to the content type.
		r = server.get("/rest/shop/items/7");
		assertEquals("item 7", r.body);
		assertEquals("text/plain;charset=UTF-8", r.headers.get("Content-Type"));
		assertEquals("added", server.request("POST", "/rest/shop/items", "127.0.0.1", "").body);
		// Here q comes from the query string ("a") and f from the form body ("b"), and the
		// function joins them to "ab".
		assertEquals("ab", server.request("POST", "/rest/shop/items/find?q=a", "127.0.0.1", "f=b").body);
		assertEquals("dropped 9", server.request("DELETE", "/rest/shop/items/9", "127.0.0.1", null).body);
	}

	@Test
	void customResponseAndUnknownPath() throws Exception {
		TestServer.Response r = server.request("PUT", "/rest/shop/items", "127.0.0.1", null);
		assertEquals(201, r.status, r.body);
		assertEquals("made", r.body);
		// The function set the relative Location "/rest/shop/items/1", and the test expects it to
		// come back made absolute against the request host.
		assertEquals("http://127.0.0.1/rest/shop/items/1", r.headers.get("Location"));
		r = server.get("/rest/shop/nothing");
		assertEquals(404, r.status);
		assertEquals("Not Found", r.body);
	}

	@Test
	void apiDocsOfTheApplication() throws Exception {
		// The application-level doc lists each resource with its restpath and the component hint
		// as its description.
		TestServer.Response r = server.get("/rest/shop/api-docs");
		assertEquals(200, r.status);
		assertTrue(r.body.contains("\"apis\":[{\"path\":\"/items\",\"description\":\"The items\"}]"), r.body);
		r = server.get("/rest/shop/api-docs/items");
		assertEquals(200, r.status);
		assertTrue(r.body.contains("\"basePath\":\"http://127.0.0.1/rest/shop\""), r.body);
		assertTrue(r.body.contains("{\"path\":\"/items/{id}\",\"operations\":[{\"method\":\"GET\",\"nickname\":\"one\""), r.body);
		r = server.get("/rest/shop/api-docs/nothing");
		assertEquals(404, r.status);
		assertEquals("Not Found", r.body);
	}

	@Test
	void errorsGiveStatusesWithBodies() throws Exception {
		// GET "items/fail" could also match `{id}`; the test expects the literal restpath to win,
		// and the exception name and detail become the 500 body.
		TestServer.Response r = server.get("/rest/shop/items/fail");
		assertEquals(500, r.status);
		assertEquals("UndefinedVariableException: name=nothing", r.body);
		// PATCH is declared by no function, so the path is known but the method gives 405.
		r = server.request("PATCH", "/rest/shop/items", "127.0.0.1", null);
		assertEquals(405, r.status);
		assertEquals("Method Not Allowed", r.body);
		assertEquals(404, server.get("/rest/noapp/items").status);
		assertEquals(404, server.get("/rest").status);
		// The property is cleared in `finally`, so the tests that share the server do not see it
		// even if the assertion fails.
		System.setProperty("coldfusion.serverless", "true");
		try {
			assertEquals(404, server.get("/rest").status);
		} finally {
			System.clearProperty("coldfusion.serverless");
		}
	}
}
