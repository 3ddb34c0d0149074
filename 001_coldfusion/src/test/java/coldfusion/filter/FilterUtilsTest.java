/*
 * Calls a component's remote methods over HTTP through the shared TestServer. It checks how
 * arguments arrive (URL parameters, or argumentCollection as JSON or as a WDDX packet), how
 * returnFormat and queryFormat shape the response, and which errors refused calls report. call
 * builds the request URL and args URL-encodes an argument collection.
 */
package coldfusion.filter;

import coldfusion.test.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilterUtilsTest {
	private static final TestServer server = TestServer.shared();

	@BeforeAll
	static void component() throws Exception {
		server.page("remote/Calc.cfc", "<cfcomponent><cffunction name=\"add\" access=\"remote\"><cfargument name=\"a\"><cfargument name=\"b\">"
				+ "<cfreturn a + b></cffunction><cffunction name=\"parts\" access=\"remote\"><cfreturn listToArray(\"x,y\")></cffunction>"
				+ "<cffunction name=\"doc\" access=\"remote\"><cfxml variable=\"d\"><a>1</a></cfxml><cfreturn d></cffunction>"
				+ "<cffunction name=\"version\" access=\"remote\"><cfdbinfo type=\"version\" datasource=\"mariadb\" name=\"v\"><cfreturn v></cffunction>"
				+ "<cffunction name=\"inside\"><cfreturn 1></cffunction></cfcomponent>");
	}

	private static String call(String query) throws Exception {
		return server.get("/remote/Calc.cfc?" + query).body;
	}

	/**
	 * The collection is URL-encoded so that JSON or XML text survives the query string.
	 */
	private static String args(String collection) {
		return "argumentCollection=" + URLEncoder.encode(collection, StandardCharsets.UTF_8);
	}

	@Test
	void callsRemoteFunctionsInEachReturnFormat() throws Exception {
		assertEquals("3", call("method=add&a=1&b=2&returnFormat=json"));
		assertEquals("3", call("method=add&returnFormat=json&" + args("{\"a\":1,\"b\":2}")));
		// Without returnFormat the result comes back as a WDDX packet, here a number 3.
		assertEquals("<wddxPacket version='1.0'><header/><data><number>3</number></data></wddxPacket>", call("method=add&a=1&b=2"));
		// a comes from the WDDX struct and b from the URL, so the sum is 3.
		assertEquals("3", call("method=add&returnFormat=plain&b=2&" + args(
				"<wddxPacket version='1.0'><header/><data><struct><var name='a'><number>1</number></var></struct></data></wddxPacket>")));
		// An XML document result is sent as text/xml, and the body ends with the document's root
		// element.
		TestServer.Response r = server.get("/remote/Calc.cfc?method=doc");
		assertTrue(r.headers.get("Content-Type").startsWith("text/xml"), r.headers.toString());
		assertTrue(r.body.endsWith("<a>1</a>"), r.body);
	}

	@Test
	void writesQueriesByQueryFormat() throws Exception {
		// Without queryFormat, a query comes back as COLUMNS followed by DATA holding an array of
		// rows.
		assertTrue(call("method=version&returnFormat=json").matches("\\{\"COLUMNS\":\\[\"DATABASE_PRODUCTNAME\".*\"DATA\":\\[\\[\"MariaDB\".*"));
		// With queryFormat=column the result holds ROWCOUNT and DATA as a struct of column arrays.
		assertTrue(call("method=version&returnFormat=json&queryFormat=column").matches(
				"\\{\"ROWCOUNT\":1,\"COLUMNS\":.*\"DATA\":\\{\"DATABASE_PRODUCTNAME\":\\[\"MariaDB\"\\].*"));
		// With queryFormat=struct each row becomes a struct in an array.
		assertTrue(call("method=version&returnFormat=json&queryFormat=struct").startsWith("[{\"DATABASE_PRODUCTNAME\":\"MariaDB\""));
	}

	@Test
	void refusesWhatTheCodeChecks() throws Exception {
		// An argumentCollection key naming the session scope is refused.
		TestServer.Response r = server.get("/remote/Calc.cfc?method=add&b=2&" + args("{\"a\":1,\"session\":2}"));
		assertEquals(500, r.status);
		assertTrue(r.body.contains("InvalidArgumentCollectionException: disabledScope=session"), r.body);
		// An array result cannot be returned in plain format.
		assertTrue(call("method=parts&returnFormat=plain").contains("InvalidPlainReturnFormatTypeException"));
		// An unknown returnFormat is named in the error.
		assertTrue(call("method=add&a=1&b=2&returnFormat=yaml").contains("InvalidReturnFormatException: returnFormat=yaml"));
		// An unknown queryFormat is named in the error.
		assertTrue(call("method=parts&returnFormat=json&queryFormat=table").contains("InvalidQueryFormatException: queryFormat=table"));
		// A method without access="remote" is reported as not found.
		assertTrue(call("method=inside").contains("RemoteMethodNotFoundException: method=inside"));
	}
}
