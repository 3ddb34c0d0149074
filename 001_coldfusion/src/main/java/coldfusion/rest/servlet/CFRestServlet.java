package coldfusion.rest.servlet;

import coldfusion.filter.FusionContext;
import coldfusion.filter.LicenseFilter;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.runtime.NeoPageContext;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The REST servlet (web.xml, /rest/*): per request a FusionContext and the chain licence check,
 * RestWrapRequestFilter, RestFilter, which hands the request to the container of the application it names. The
 * application "app" is the folder of that name under the web root; the default application (no name) is the
 * web root. A ".json" or ".xml" suffix asks for that format.
 */
public class CFRestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_APP = "_cf__default_";

	private final Map<String, CFRestServletContainer> containers = new HashMap<>();

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		FusionContext fc = new FusionContext();
		fc.request = acceptBySuffix(req);
		fc.response = resp;
		fc.pageContext = new NeoPageContext(this, fc.request, resp, fc);
		FusionContext previous = FusionContext.setCurrent(fc);
		try {
			new LicenseFilter(new RestWrapRequestFilter(new RestFilter(this))).invoke(fc);
		} catch (ServletException | IOException | RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new ServletException(t);
		} finally {
			FusionContext.setCurrent(previous);
		}
	}

	/** Serves the request by the application's container, made and started on its first request. */
	public void invoke(String host, String appName, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		boolean isDefault = DEFAULT_APP.equals(appName);
		File root = new File(getServletContext().getRealPath("/"), isDefault ? "" : appName);
		if (!root.isDirectory()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, appName);
			return;
		}
		CFRestServletContainer container;
		synchronized (containers) {
			container = containers.get(appName);
			if (container == null) {
				container = CFRestServletContainer.getServletContainer(appName, new File[] { root }, getServletConfig(), false,
						new AppNameRootPair(appName, root));
				container.init();
				containers.put(appName, container);
			}
		}
		container.service(req, resp, isDefault);
	}

	/** A request whose path ends in ".json" or ".xml" accepts only that type. */
	private static HttpServletRequest acceptBySuffix(HttpServletRequest req) {
		String uri = req.getRequestURI();
		String type = uri.endsWith(".json") ? "application/json" : uri.endsWith(".xml") ? "application/xml" : null;
		if (type == null)
			return req;
		return new HttpServletRequestWrapper(req) {
			public String getHeader(String name) {
				return name.equalsIgnoreCase("Accept") ? type : super.getHeader(name);
			}

			public Enumeration<String> getHeaders(String name) {
				return name.equalsIgnoreCase("Accept") ? Collections.enumeration(List.of(type)) : super.getHeaders(name);
			}

			public Enumeration<String> getHeaderNames() {
				List<String> names = new ArrayList<>();
				for (String n : Collections.list(super.getHeaderNames()))
					if (!n.equalsIgnoreCase("Accept"))
						names.add(n);
				names.add("Accept");
				return Collections.enumeration(names);
			}
		};
	}
}
