/*
 * Runs cfoauth pages against a local OAuth provider built with a fixed client id, secret and user
 * profile. start() makes a certificate for the dotted host names in the JVM's hosts file, except
 * tokens beginning with 127., serves the vendor URLs with it over HTTPS on port 443, and serves
 * the generic endpoints over HTTP on a free port. login() plays a browser through the
 * authorization-code flow, token() runs grants that need no browser, and error() expects a 500
 * page. All three helpers overwrite the same oauth.cfm on the shared server.
 */
package coldfusion.tagext.security;

import coldfusion.test.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import stubs.oauth.OauthProvider;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cfoauth pages against the stand-in provider. The generic provider is reached on loopback by its
 * endpoints; the vendors by their own https URLs, whose host names this JVM maps to 127.0.0.1 (see
 * the oauth-provider execution in the pom), where the provider serves a certificate made here.
 */
@Tag("oauth-provider")
class OauthTagTest {
	/**
	 * A login with a different client id gets unauthorized_client, so the provider checks this
	 * pair. The map is the profile it returns for the user.
	 */
	private static final OauthProvider provider = new OauthProvider("cid", "sec", Map.of("id", "u1", "name", "Ann", "email", "ann@example.org"));
	/**
	 * The trailing space lets this be joined directly with further attributes.
	 */
	private static final String CLIENT = "clientid=\"cid\" secretkey=\"sec\" ";
	private static TestServer server;
	private static String endpoints;

	@BeforeAll
	static void start() throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore");
		String hosts = Arrays.stream(Files.readString(Path.of(System.getProperty("jdk.net.hosts.file"))).trim().split("\\s+"))
				.filter(name -> name.contains(".") && !name.startsWith("127.")).map(name -> "dns:" + name).collect(Collectors.joining(","));
		// The keystore file is the one named by javax.net.ssl.trustStore. It is removed first
		// because keytool will not add the alias to a store that already holds it.
		Files.deleteIfExists(Path.of(store));
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store,
				"-storetype", "PKCS12", "-storepass", "changeit", "-alias", "provider", "-keyalg", "EC", "-dname", "CN=oauth-provider",
				"-validity", "1", "-ext", "SAN=" + hosts).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Port 443 is fixed because the vendor URLs carry no port. On BindException the loop waits
		// half a second and retries, up to 240 tries (about two minutes), and then rethrows.
		for (int tries = 1;; tries++) {
			try {
				provider.startHttps(443, store, "changeit".toCharArray());
				break;
			} catch (BindException e) { // another build on this machine runs its provider
				if (tries == 240)
					throw e;
				Thread.sleep(500);
			}
		}
		// endpoints holds both attributes with a trailing space. Splitting it on quotes gives the
		// token URL at index 3; splitting on spaces gives the whole accesstokenendpoint attribute
		// at index 1.
		String base = "http://127.0.0.1:" + provider.startHttp().getAddress().getPort();
		endpoints = "authendpoint=\"" + base + "/auth\" accesstokenendpoint=\"" + base + "/token\" ";
		server = TestServer.shared();
	}

	private static TestServer.Response page(String page, String query) throws Exception {
		server.page("oauth.cfm", page);
		return server.get("/oauth.cfm" + query);
	}

	/** A browser's login: the page, the provider's authorization redirect, then the page called back. */
	private static String login(String page) throws Exception {
		TestServer.Response first = page(page, "");
		assertEquals(302, first.status, first.body);
		// Redirects are not followed, so the provider's Location, which is the callback carrying
		// code and state, can be replayed against the server.
		HttpURLConnection authorize = (HttpURLConnection) URI.create(first.headers.get("location")).toURL().openConnection();
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		URI callback = URI.create(authorize.getHeaderField("Location"));
		// The raw path and query are sent so the provider's encoding is passed through unchanged.
		TestServer.Response back = server.get(callback.getRawPath() + "?" + callback.getRawQuery());
		assertEquals(200, back.status, back.body);
		return back.body.trim();
	}

	private static String token(String attributes, String output) throws Exception {
		TestServer.Response r = page("<cfoauth " + attributes + " result=\"r\"><cfoutput>" + output + "</cfoutput>", "");
		assertEquals(200, r.status, r.body);
		return r.body.trim();
	}

	private static String error(String page) throws Exception {
		TestServer.Response r = page(page, "");
		assertEquals(500, r.status, r.body);
		return r.body;
	}

	@Test
	void authorizationCodeWithGenericProvider() throws Exception {
		String tag = "<cfoauth " + CLIENT + endpoints + "scope=\"openid email\" state=\"s1\" urlparams=\"nonce=ab==\" result=\"r\">";
		// A successful exchange gives a Bearer token of 36 hex digits and dashes. Changing the
		// client id gives error unauthorized_client, and the state s1 still comes back.
		assertTrue(login(tag + "<cfoutput>#r.token_type# #r.access_token#</cfoutput>").matches("Bearer [0-9a-f-]{36}"));
		assertEquals("unauthorized_client s1", login(tag.replace("cid", "other") + "<cfoutput>#r.error# #r.state#</cfoutput>"));
		// A callback whose state s2 differs from the tag's s1 fails the page with
		// StateMismatchException.
		TestServer.Response wrongState = page(tag, "?code=c1&state=s2");
		assertTrue(wrongState.status == 500 && wrongState.body.contains("StateMismatchException"), wrongState.body);
	}

	@Test
	void authorizationCodeWithVendors() throws Exception {
		String user = "<cfoutput>#r.id# #r.name# #r.other.email#</cfoutput>";
		// Vendor types call their fixed https URLs, which resolve to loopback. id and name come
		// back at the top level of the result, and email under other.
		assertEquals("u1 Ann ann@example.org", login("<cfoauth type=\"google\" " + CLIENT + "result=\"r\">" + user));
		assertEquals("u1 Ann ann@example.org", login("<cfset pc.apiversion = \"v19.0\"><cfoauth providerconfig=\"#pc#\" type=\"facebook\" "
				+ CLIENT + "scope=\"email\" result=\"r\">" + user));
		assertEquals("u1 Ann ann@example.org", login("<cfset pc.tenant = \"common\"><cfoauth type=\"microsoft\" providerconfig=\"#pc#\" "
				+ CLIENT + "scope=\"openid\" result=\"r\">" + user));
	}

	@Test
	void clientCredentialsAndRefreshToken() throws Exception {
		// client_credentials needs only the token endpoint, not the authorization endpoint.
		assertTrue(token("granttype=\"client_credentials\" " + CLIENT + "accesstokenendpoint=\"" + endpoints.split("\"")[3] + "\"",
				"#r.token_type# #r.access_token#").matches("Bearer [0-9a-f-]{36}"));
		// The refresh token from a login is exchanged. The match shows the same refresh token
		// comes back along with a new access token.
		String refresh = login("<cfoauth " + CLIENT + endpoints + "scope=\"email\" result=\"r\"><cfoutput>#r.refresh_token#</cfoutput>");
		String refreshed = token("granttype=\"refresh_token\" refreshtoken=\"" + refresh + "\" " + CLIENT + "accesstokenendpoint=\""
				+ endpoints.split("\"")[3] + "\"", "#r.refresh_token# #r.access_token#");
		assertTrue(refreshed.matches(refresh + " [0-9a-f-]{36}"), refreshed);
		// For a vendor type no endpoints are given. The access token from client_credentials is
		// passed as refreshtoken and yields a new access token.
		String app = token("type=\"facebook\" granttype=\"client_credentials\" " + CLIENT, "#r.access_token#");
		assertTrue(token("type=\"facebook\" granttype=\"refresh_token\" refreshtoken=\"" + app + "\" " + CLIENT, "#r.access_token#")
				.matches("[0-9a-f-]{36}"));
	}

	@Test
	void checkAndRevokeVendorTokens() throws Exception {
		for (String vendor : new String[] { "google", "facebook" }) {
			String token = token("type=\"" + vendor + "\" granttype=\"client_credentials\" " + CLIENT, "#r.access_token#");
			// Revoking with the type in uppercase still works. After that the token checks as
			// invalid, and a second revoke returns false.
			assertTrue(OauthTag.isValidOauthAccesstoken(token, vendor));
			assertTrue(OauthTag.invalidateOauthAccesstoken(token, vendor.toUpperCase()));
			assertFalse(OauthTag.isValidOauthAccesstoken(token, vendor));
			assertFalse(OauthTag.invalidateOauthAccesstoken(token, vendor));
		}
		// An unknown type throws rather than returning false.
		assertThrows(OauthTag.OauthInvalidTypeException.class, () -> OauthTag.isValidOauthAccesstoken("t", "none"));
	}

	@Test
	void requiredAndRejectedAttributes() throws Exception {
		assertTrue(error("<cfoauth secretkey=\"sec\" " + endpoints + "scope=\"email\">").contains("RequiredAttributeException: attribute=clientid"));
		assertTrue(error("<cfoauth " + CLIENT + "scope=\"email\">").contains("OauthNoTypeAndEndpointsException"));
		assertTrue(error("<cfoauth type=\"google\" " + CLIENT + endpoints + ">").contains("OauthNoTypeException"));
		assertTrue(error("<cfoauth granttype=\"refresh_token\" " + CLIENT + endpoints + ">").contains("attribute=refreshtoken"));
		// Only the accesstokenendpoint attribute is passed, so redirecturi is the one attribute
		// refused.
		assertTrue(error("<cfoauth granttype=\"client_credentials\" redirecturi=\"http://h/\" " + CLIENT + endpoints.split(" ")[1] + ">")
				.contains("NotSupportedAttributeException: attribute=redirecturi"));
		// This vendor type needs a tenant in providerconfig and exactly one of secretkey or
		// client_assertion. A tenant given with another type is refused.
		assertTrue(error("<cfoauth type=\"microsoft\" " + CLIENT + "scope=\"openid\">").contains("attribute=tenant"));
		String microsoft = "<cfset pc.tenant = \"common\"><cfoauth type=\"microsoft\" providerconfig=\"#pc#\" clientid=\"cid\" scope=\"openid\" ";
		assertTrue(error(microsoft + ">").contains("RequiredAttributeException: attribute=secretkey or client_assertion"));
		assertTrue(error(microsoft + "secretkey=\"sec\" client_assertion=\"a.b.c\">").contains("attribute=secretkey and client_assertion"));
		assertTrue(error("<cfset pc.tenant = \"common\"><cfoauth type=\"google\" providerconfig=\"#pc#\" " + CLIENT + ">")
				.contains("attribute=providerConfig.tenant"));
	}
}
