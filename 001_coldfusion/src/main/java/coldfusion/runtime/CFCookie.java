package coldfusion.runtime;

import jakarta.servlet.http.Cookie;

/** A cookie a page sets; stored in the cookie scope, it is sent with the response. */
public class CFCookie extends Cookie {
	private static final long serialVersionUID = 1L;

	public CFCookie(String name, String value) {
		super(name, value);
	}

	public CFCookie(String name, String value, String domain) {
		super(name, value);
		if (domain != null)
			setDomain(domain);
	}
}
