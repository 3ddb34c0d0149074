/*
 * Servlet filter that passes a request on only when its HTTP method is in the list set by the
 * allowedHTTPMethods init parameter, and otherwise answers 405. init must run before doFilter
 * because it fills the allowed set.
 */
package coldfusion.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class HTTPMethodFilter implements Filter {
	public static final String ALLOWED_HTTP_METHODS_CONFIG_PARAM = "allowedHTTPMethods";
	public static final String ALLOWED_HTTP_METHODS_DELIMITER = ",";
	public static final String WILDCARD = "*";

	private Set<String> allowedHTTPMethods = null;
	private boolean allowAllMethods = false;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		String httpMethod = ((HttpServletRequest) request).getMethod().toUpperCase();
		// The request method is upper-cased, as were the configured names, so "get" and "GET"
		// match the same entry.
		if (allowAllMethods || allowedHTTPMethods.contains(httpMethod))
			filterChain.doFilter(request, response);
		else
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		String allowedMethodsParam = config.getInitParameter(ALLOWED_HTTP_METHODS_CONFIG_PARAM);
		Set<String> httpMethodsSet = new HashSet<String>();
		// A missing or blank parameter leaves the set empty, so every method is refused.
		if (allowedMethodsParam != null && (allowedMethodsParam = allowedMethodsParam.trim()).length() > 0) {
			// A star anywhere in the value, e.g. "GET,*", allows every method and skips building
			// the set.
			if (allowedMethodsParam.contains(WILDCARD)) {
				allowAllMethods = true;
				return; 
			}

			allowedMethodsParam = allowedMethodsParam.toUpperCase();
			String[] httpMethods = allowedMethodsParam.split(ALLOWED_HTTP_METHODS_DELIMITER);
			// Entries are trimmed and empty ones dropped, so "GET, ,POST," yields GET and POST.
			for (String httpMethod: httpMethods)
				if ((httpMethod = httpMethod.trim()).length() > 0)
					httpMethodsSet.add(httpMethod);
		}

		allowedHTTPMethods = httpMethodsSet;
	}
}
