/*
 * Runs cfxml pages on the shared server. A body built with cfoutput is parsed into a variable and
 * printed back as a serialized document. A missing variable attribute, unclosed markup, and a
 * DOCTYPE declaring a SYSTEM entity each fail the page.
 */
package coldfusion.tagext.lang;

import coldfusion.test.TestServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XmlTagTest {
	private static final TestServer server = TestServer.shared();

	private static TestServer.Response page(String text) throws Exception {
		server.page("xml.cfm", text);
		return server.get("/xml.cfm");
	}

	@Test
	void bodyParsedIntoVariable() throws Exception {
		// The newline and spaces around the markup do not stop parsing. The printed document
		// starts with an XML declaration and ends with the order element, whose id is interpolated
		// as 3.
		TestServer.Response r = page("<cfset n = 3><cfxml variable=\"doc\">\n  <cfoutput><order id=\"#n#\"><item/></order></cfoutput>\n</cfxml>"
				+ "[<cfoutput>#doc#</cfoutput>]");
		assertEquals(200, r.status, r.body);
		assertTrue(r.body.startsWith("[<?xml") && r.body.endsWith("<order id=\"3\"><item/></order>]"), r.body);
	}

	@Test
	void missingVariableAndBadXmlRefused() throws Exception {
		TestServer.Response r = page("<cfxml><a/></cfxml>");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("RequiredAttributesException") && r.body.contains("attribute=variable"), r.body);
		assertTrue(page("<cfxml variable=\"d\"><a></cfxml>").body.contains("XmlProcessException"));
		assertTrue(page("<cfxml variable=\"d\"><!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><a>&e;</a></cfxml>")
				.body.contains("XmlProcessException"));
	}
}
