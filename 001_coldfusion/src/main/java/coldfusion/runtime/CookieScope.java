package coldfusion.runtime;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The cookie scope: the cookies the request came with. A value set in it is sent as a cookie with the response;
 * a Cookie (such as a CFCookie) is sent with its path, domain and age.
 */
public class CookieScope extends Struct {
	private static final long serialVersionUID = 1L;
	private final transient HttpServletResponse response;

	public CookieScope(HttpServletRequest request, HttpServletResponse response) {
		if (request != null && request.getCookies() != null)
			for (Cookie c : request.getCookies())
				super.put(c.getName(), c.getValue());
		this.response = response;
	}

	public Object put(Object name, Object value) {
		Cookie cookie = value instanceof Cookie ? (Cookie) value : new Cookie(String.valueOf(name), Cast._String(value));
		response.addCookie(cookie);
		return super.put(name, cookie.getValue());
	}
}
