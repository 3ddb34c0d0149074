package coldfusion.runtime;

import coldfusion.compiler.CFMLPage;
import coldfusion.filter.FilterUtils;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.IPFilterUtils;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.NoCacheFilter;
import coldfusion.filter.UrlScope;
import coldfusion.util.RuntimeWrapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The servlet for template pages and component calls: per request it makes the FusionContext with the URL and FORM scopes, checks
 * access to administrator paths, runs the request pipeline that ends in the page (or, for x.cfc?method=f, the component's function), then sends what the page wrote. An error the page does not handle
 * gives an error page with the error's type and message and status 500.
 */
public class TemplateServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		FusionContext fc = new FusionContext();
		fc.request = req;
		fc.response = resp;
		UrlScope url = new UrlScope();
		if (req.getQueryString() != null)
			for (String pair : req.getQueryString().split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				url.put(name, url.containsKey(name) ? url.get(name) + "," + value : value);
			}
		fc.formScope = new Scope();
		if ("POST".equals(req.getMethod()))
			for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
				if (!url.containsKey(e.getKey()))
					fc.formScope.put(e.getKey(), String.join(",", e.getValue()));
		fc.hiddenScope.put("URL", url);
		fc.hiddenScope.put("FORM", fc.formScope);
		NeoPageContext pc = new NeoPageContext(this, req, resp, fc);
		fc.pageContext = pc;
		FusionContext previous = FusionContext.setCurrent(fc);
		try {
			IPFilterUtils.checkAdminAccess(req);
			pipeline().invoke(fc);
			send(pc, resp);
		} catch (AbortException e) {
			send(pc, resp);
		} catch (Throwable t) {
			errorPage(t, resp);
		} finally {
			FusionContext.setCurrent(previous);
		}
	}

	/** The request pipeline: the licence check, the no-cache headers, then the page. */
	protected FusionFilter pipeline() {
		return new LicenseFilter(new NoCacheFilter(new FusionFilter(null) {
			public void invoke(FusionContext fc) throws Throwable {
				runPage(fc);
			}
		}));
	}

	private void runPage(FusionContext fc) throws Throwable {
		String path = getServletContext().getRealPath(fc.request.getServletPath());
		if (path == null || !new File(path).isFile()) {
			fc.response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (path.endsWith(".cfc") && (fc.pageContext.findAttribute("url.method") != null || fc.pageContext.findAttribute("form.method") != null)) {
			callComponent(fc);
			return;
		}
		CFMLPage page = new CFMLPage(new File(path));
		page.pageContext = fc.pageContext;
		fc.pageContext.page = page;
		fc.setPagePath(path);
		page.runPage();
	}

	/**
	 * A call of a component's remote function (x.cfc?method=f): its arguments are the URL and form parameters and
	 * the argumentCollection, its value is written in the requested return format.
	 */
	private static void callComponent(FusionContext fc) throws Throwable {
		String method = (String) fc.pageContext.findAttribute("url.method");
		if (method == null)
			method = (String) fc.pageContext.findAttribute("form.method");
		String name = fc.request.getServletPath();
		TemplateProxy proxy = (TemplateProxy) CFPage.CreateObject("component", name.substring(1, name.length() - 4).replace('/', '.'));
		Map metadata = null;
		for (Object f : (java.util.List) proxy.metadata.get("functions"))
			if (method.equalsIgnoreCase(Cast._String(((Map) f).get("name"))) && "remote".equalsIgnoreCase(Cast._String(((Map) f).get("access"))))
				metadata = (Map) f;
		if (metadata == null)
			throw new RemoteMethodNotFoundException(method);
		ArgumentCollection args = new ArgumentCollection();
		args.putAll(FilterUtils.GetArgumentCollection(fc));
		Object value = ((UDFMethod) proxy.get(method)).call(fc, proxy, args);
		fc.response.setCharacterEncoding("UTF-8");
		FilterUtils.printReturnValue(value, fc.pageContext, fc, proxy, method, metadata);
	}

	/** A component call names a function that the component has not, or that is not remote. */
	public static class RemoteMethodNotFoundException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String method;

		public RemoteMethodNotFoundException(String method) {
			this.method = method;
		}
	}

	private static void send(NeoPageContext pc, HttpServletResponse resp) throws IOException {
		if (resp.isCommitted())
			return;
		if (resp.getContentType() == null)
			resp.setContentType("text/html;charset=UTF-8");
		((CFOutput) pc.getOut()).writeOut(resp.getWriter());
	}

	private static void errorPage(Throwable t, HttpServletResponse resp) throws IOException {
		while (t instanceof RuntimeWrapper && t.getCause() != null)
			t = t.getCause();
		String type = t instanceof NeoException ? ((NeoException) t).getType() : t.getClass().getName();
		String detail = t instanceof NeoException ? ((NeoException) t).getDetail() : "";
		if (resp.isCommitted())
			return;
		resp.reset();
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		resp.setContentType("text/html;charset=UTF-8");
		resp.getWriter().write("<html><head><title>Error</title></head><body>\n<h1>" + CFPage.EncodeForHTML(type)
				+ "</h1>\n<p class=\"message\">" + CFPage.EncodeForHTML(t.getMessage()) + "</p>\n<p class=\"detail\">"
				+ CFPage.EncodeForHTML(detail) + "</p>\n</body></html>\n");
	}
}
