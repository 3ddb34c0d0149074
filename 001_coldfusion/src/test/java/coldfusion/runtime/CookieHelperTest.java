/*
 * Stores a client scope in cookies with `CookieHelper` and reads it back, using proxy request and
 * response objects. The request proxy serves the given cookies and the "/shop" context path. The
 * response proxy records each added cookie in `sent`. Storing a scope and then feeding the
 * recorded cookies into a new request shows what survives the trip.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.tagext.net.CookieTag;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/** Runs CookieHelper as the client-scope manager does, on the page context of a request to /shop. */
class CookieHelperTest {
	/**
	 * Collects cookies from every response made in a test, in the order they were added.
	 */
	private final List<Cookie> sent = new ArrayList<>();
	/**
	 * Application "My App" with cfid 7 and cftoken abc. The name appears upper-cased with an
	 * underscore in the cookie "CFCLIENT_MY_APP".
	 */
	private final ClientScopeKey key = new ClientScopeKey("My App", "7", "abc");

	private NeoPageContext page(Cookie... cookies) {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
				// With no cookies the proxy returns null rather than an empty array, as servlet
				// requests do.
				case "getCookies" -> cookies.length == 0 ? null : cookies;
				case "getContextPath" -> "/shop";
				case "getHeaderNames" -> Collections.emptyEnumeration();
				// Methods returning int must not get null back from a proxy, since unboxing it
				// would throw, so they get 0.
				default -> m.getReturnType() == int.class ? 0 : null;
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("addCookie"))
						sent.add((Cookie) a[0]);
					return null;
				});
		return new NeoPageContext(null, request, response, null);
	}

	@Test
	void storesTheClientScopeInCookiesAndReadsItBack() {
		CookieHelper helper = new CookieHelper();
		ClientScope scope = helper.Get(page(), key);
		assertTrue(scope.isNew());
		scope.put("color", "blue # green");
		helper.Store(page(), scope, false);
		// The client variables and the globals go into two cookies, each scoped to "/shop/" with
		// the tag's maximum age.
		assertEquals(List.of("CFCLIENT_MY_APP", "CFGLOBALS"), sent.stream().map(Cookie::getName).toList());
		for (Cookie c : sent) {
			assertEquals("/shop/", c.getPath());
			assertEquals(CookieTag.Max_Cookie_Age, c.getMaxAge());
		}

		ClientScope back = helper.Get(page(sent.toArray(new Cookie[0])), key);
		// Data read from cookies is neither new nor dirty, and "blue # green" survives encoding;
		// cfid and cftoken come from the key.
		assertFalse(back.isNew() || back.isDirty());
		assertEquals("blue # green", back.get("color"));
		assertEquals("7", back.get("cfid"));
		assertEquals("abc", back.getGlobalVars().get("cftoken"));
		assertEquals(1, back.getClientVars().size());
	}

	@Test
	void cleanScopeStoresNothingWhenGlobalUpdateIsOff() {
		CookieHelper helper = new CookieHelper();
		// A lower-case cookie name is still found, and "size=50%#" reads as the value "50%".
		ClientScope scope = helper.Get(page(new Cookie("cfclient_my_app", "size=50%#")), key);
		assertEquals("50%", scope.get("size"));
		// Nothing changed, so passing true sends no cookie, while false still sends the globals
		// cookie.
		helper.Store(page(), scope, true);
		assertTrue(sent.isEmpty());
		helper.Store(page(), scope, false);
		assertEquals(List.of("CFGLOBALS"), sent.stream().map(Cookie::getName).toList());
	}
}
