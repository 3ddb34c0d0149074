package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.sql.QueryTable;

import jakarta.el.ELContext;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.el.ExpressionEvaluator;
import jakarta.servlet.jsp.el.VariableResolver;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Map;

/**
 * The page context of one page run. Its attributes are the page's variables: a plain name is a variable of the
 * variables scope (in a function: of the local or arguments scope that holds it), and a dotted name that starts
 * with a scope name (variables, url, form, cgi, cookie, local, arguments, this, super) reaches that scope; further dots
 * step into structs; read alone, a scope name gives that scope. Unqualified lookups search the function's local
 * and arguments scopes, variables, cgi, url and form in turn.
 */
public class NeoPageContext extends PageContext {
	public CFPage page;
	private final Servlet servlet;
	private ServletRequest request;
	private ServletResponse response;
	private FusionContext fusionContext;
	private VariableScope variables = new VariableScope();
	private Struct cgi = new Struct();
	private CookieScope cookies;
	private Deque<JspWriter> outs = new ArrayDeque<>();
	/** The page context of the request, for the page contexts of components and closures. */
	private final NeoPageContext top;
	/** The local scopes of the function calls running on this page context, innermost first. */
	private final Deque<LocalScope> locals = new ArrayDeque<>();
	private final Deque<TemplateProxy> superScopes = new ArrayDeque<>();

	public NeoPageContext(Servlet servlet, ServletRequest request, ServletResponse response, FusionContext fc) {
		this.servlet = servlet;
		this.request = request;
		this.response = response;
		this.fusionContext = fc;
		this.top = this;
		outs.push(new CFOutput(null));
		if (request != null)
			cgi.put("remote_addr", request.getRemoteAddr());
	}

	/** A page context of its own variables for a component or closure page within the request of top. */
	public NeoPageContext(NeoPageContext top) {
		this.servlet = top.servlet;
		this.top = top;
		initializeWith(top);
	}

	/** Takes the request, its output and scopes from the given page context; the variables stay. */
	public void initializeWith(NeoPageContext pc) {
		request = pc.request;
		response = pc.response;
		fusionContext = pc.fusionContext;
		cgi = pc.cgi;
		outs = pc.outs;
	}

	/** Gives this page context an output of its own, as a cfthread's is. */
	public void initializeOutput() {
		outs = new ArrayDeque<>();
		outs.push(new CFOutput(null));
	}

	public NeoPageContext getTopPageContext() {
		return top;
	}

	public LocalScope getActiveFunctionLocalScope() {
		return locals.peek();
	}

	public void pushNewFunctionLocalScope(LocalScope scope) {
		locals.push(scope);
	}

	public LocalScope pushNewFunctionLocalScope() {
		LocalScope scope = new LocalScope();
		locals.push(scope);
		return scope;
	}

	public void popFunctionLocalScope() {
		locals.pop();
	}

	/** The local scope of a cfthread body. */
	public LocalScope setupThreadLocalScope() {
		return pushNewFunctionLocalScope();
	}

	public void pushSuperScope(TemplateProxy scope) {
		superScopes.push(scope);
	}

	public void popSuperScope() {
		superScopes.pop();
	}

	public void setFusionContext(FusionContext fc) {
		fusionContext = fc;
	}

	public FusionContext getFusionContext() {
		return fusionContext;
	}

	public VariableScope getVariableScope() {
		return variables;
	}

	public void setVariableScope(VariableScope scope) {
		variables = scope;
	}

	/** The built-in scope of the given name, or null if there is none of that name. */
	public Object SymTab_findBuiltinScope(String name) {
		switch (name.toUpperCase()) {
		case "VARIABLES":
			return variables;
		case "CGI":
			return cgi;
		case "LOCAL":
			return locals.peek();
		case "ARGUMENTS":
			return locals.isEmpty() ? null : locals.peek().arguments;
		case "THIS":
			return FusionContext.getCurrent().instance;
		case "SUPER":
			return superScopes.peek();
		case "COOKIE":
			if (cookies == null)
				cookies = new CookieScope((HttpServletRequest) request, (jakarta.servlet.http.HttpServletResponse) response);
			return cookies;
		case "URL":
		case "FORM":
		case "ATTRIBUTES":
			return fusionContext == null ? null : fusionContext.hiddenScope.get(name);
		default:
			return null;
		}
	}

	public void setAttribute(String name, Object value) {
		String[] path = name.split("\\.");
		int first = 0;
		Map scope = path.length > 1 ? (Map) SymTab_findBuiltinScope(path[0]) : null;
		if (scope != null)
			first = 1;
		else if (!locals.isEmpty() && locals.peek().holder(path[0]) != null)
			scope = locals.peek().holder(path[0]);
		else
			scope = variables;
		for (int i = first; i < path.length - 1; i++) {
			Object inner = scope.get(path[i]);
			if (!(inner instanceof Map)) {
				inner = new Struct();
				scope.put(path[i], inner);
			}
			scope = (Map) inner;
		}
		scope.put(path[path.length - 1], value);
	}

	public void setAttribute(String name, Object value, int scope) {
		setAttribute(name, value);
	}

	public Object findAttribute(String name) {
		String[] path = name.split("\\.");
		Object value = SymTab_findBuiltinScope(path[0]);
		int i = 1;
		if (value == null) {
			value = locals.isEmpty() ? null : locals.peek().find(path[0]);
			if (value == null)
				value = lookup(variables, path[0]);
			for (String s : new String[] { "CGI", "URL", "FORM" })
				if (value == null)
					value = lookup(SymTab_findBuiltinScope(s), path[0]);
		}
		for (; i < path.length && value != null; i++)
			value = lookup(value, path[i]);
		return value;
	}

	private static Object lookup(Object scope, String key) {
		if (scope instanceof QueryTable)
			return queryField((QueryTable) scope, key);
		return scope instanceof Map ? ((Map) scope).get(key) : null;
	}

	/** A query's recordCount, columnList, or a column's value in the current row (the first outside a loop; empty text when there is no row). */
	private static Object queryField(QueryTable q, String key) {
		if (key.equalsIgnoreCase("recordCount"))
			return q.getRowCount();
		if (key.equalsIgnoreCase("columnList"))
			return String.join(",", q.getColumnList());
		int col = q.findColumn(key);
		return col == 0 ? null : q.getRowCount() == 0 ? "" : q.getField(Math.max(1, q.getRow()), col);
	}

	public Object getAttribute(String name) {
		return findAttribute(name);
	}

	public Object getAttribute(String name, int scope) {
		return findAttribute(name);
	}

	public void removeAttribute(String name) {
		variables.remove(name);
	}

	public void removeAttribute(String name, int scope) {
		removeAttribute(name);
	}

	public int getAttributesScope(String name) {
		return findAttribute(name) == null ? 0 : PAGE_SCOPE;
	}

	public Enumeration<String> getAttributeNamesInScope(int scope) {
		return Collections.enumeration(variables.keySet().stream().map(String::valueOf).toList());
	}

	public JspWriter getOut() {
		return outs.peek();
	}

	public BodyContent pushBody() {
		CFOutput body = new CFOutput(outs.peek());
		outs.push(body);
		return body;
	}

	public JspWriter popBody() {
		outs.pop();
		return outs.peek();
	}

	public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
			boolean needsSession, int bufferSize, boolean autoFlush) {
	}

	public void release() {
	}

	public HttpSession getSession() {
		return ((HttpServletRequest) request).getSession(false);
	}

	public Object getPage() {
		return page;
	}

	public ServletRequest getRequest() {
		return request;
	}

	public ServletResponse getResponse() {
		return response;
	}

	public Exception getException() {
		return null;
	}

	public ServletConfig getServletConfig() {
		return servlet.getServletConfig();
	}

	public ServletContext getServletContext() {
		return servlet.getServletConfig().getServletContext();
	}

	public void forward(String path) throws ServletException, IOException {
		request.getRequestDispatcher(path).forward(request, response);
	}

	public void include(String path) throws ServletException, IOException {
		include(path, true);
	}

	public void include(String path, boolean flush) throws ServletException, IOException {
		request.getRequestDispatcher(path).include(request, response);
	}

	public void handlePageException(Exception e) throws ServletException {
		throw new ServletException(e);
	}

	public void handlePageException(Throwable t) throws ServletException {
		throw new ServletException(t);
	}

	@SuppressWarnings("deprecation")
	public ExpressionEvaluator getExpressionEvaluator() {
		return null;
	}

	@SuppressWarnings("deprecation")
	public VariableResolver getVariableResolver() {
		return null;
	}

	public ELContext getELContext() {
		return null;
	}
}
