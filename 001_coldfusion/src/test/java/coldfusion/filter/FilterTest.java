/*
 * Sends requests to the shared TestServer to check what the request filters do: refusing some HTTP
 * methods, redirecting when the administrator is absent, limiting client addresses by licence,
 * adding no-cache headers and restricting administrator paths to allowed addresses. Tests that
 * change global state, the registered licence addresses or a system property, undo it in finally
 * blocks.
 */
package coldfusion.filter;

import coldfusion.license.LicenseManager;
import coldfusion.test.TestServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilterTest {
	private static final TestServer server = TestServer.shared();

	@Test
	void methodNotAllowedGets405() throws Exception {
		server.page("m.cfm", "ok");
		assertEquals(200, server.request("DELETE", "/m.cfm", "127.0.0.1", null).status);
		// DELETE is served while PROPFIND gets 405.
		assertEquals(405, server.request("PROPFIND", "/m.cfm", "127.0.0.1", null).status);
	}

	@Test
	void administratorNotInstalledRedirects() throws Exception {
		TestServer.Response r = server.get("/CFIDE/administrator/index.cfm");
		assertEquals(302, r.status);
		// The Location is passed as the message, so a failure shows the full redirect target.
		assertTrue(r.headers.get("Location").endsWith("/CFIDE/adminnotinstalled.cfm?script=CF_ROOT/bin/cfpm.sh&module=administrator"),
				r.headers.get("Location"));
	}

	@Test
	void oneAddressMoreThanTheLicenceAllowsIsRefused() throws Exception {
		server.page("l.cfm", "ok");
		// Registers two other client addresses so that the next new address goes over the licence
		// limit.
		LicenseManager.checkValidIP("127.0.0.2");
		LicenseManager.checkValidIP("127.0.0.3");
		try {
			assertEquals("ok", server.request("GET", "/l.cfm", "127.0.0.2", null).body);
			TestServer.Response r = server.get("/l.cfm");
			assertEquals(500, r.status);
			assertTrue(r.body.contains("IPLimitExceededException") && r.body.contains("ip=127.0.0.1"), r.body);
		} finally {
			LicenseManager.removeIP("127.0.0.2");
			LicenseManager.removeIP("127.0.0.3");
		}
		// Once the two addresses are removed, the same request is served again.
		assertEquals("ok", server.get("/l.cfm").body);
	}

	@Test
	void noCacheFlagSetsHeaders() throws Exception {
		server.page("n.cfm", "ok");
		TestServer.Response r = server.get("/n.cfm?_cf_nocache=true");
		assertEquals("0", r.headers.get("Expires"));
		assertEquals("must-revalidate, post-check=0, pre-check=0", r.headers.get("Cache-Control"));
		assertEquals("public", r.headers.get("Pragma"));
		// The flag also works in a POST body, and its value matches regardless of case.
		assertEquals("public", server.request("POST", "/n.cfm", "127.0.0.1", "_cf_nocache=TRUE").headers.get("Pragma"));
		assertNull(server.get("/n.cfm").headers.get("Pragma"));
	}

	@Test
	void administratorPathsOnlyFromAllowedAddresses() throws Exception {
		server.page("CFIDE/main/a.cfm", "admin");
		System.setProperty("coldfusion.admin.allowedips", "10.0.0.*,127.0.0.3-9");
		try {
			TestServer.Response r = server.request("GET", "/cfide/MAIN./a.cfm", "127.0.0.2", null);
			assertEquals(500, r.status);
			assertTrue(r.body.contains("AdminAccessdeniedException"), r.body);
			assertEquals("admin", server.request("GET", "/CFIDE/main/a.cfm", "127.0.0.4", null).body);
			// By this assertion, the server's default request address is also let through.
			assertEquals("admin", server.get("/CFIDE/main/a.cfm").body);
		} finally {
			System.clearProperty("coldfusion.admin.allowedips");
		}
	}
}
