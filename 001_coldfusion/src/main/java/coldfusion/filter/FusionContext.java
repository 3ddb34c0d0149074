package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.thread.Task;
import coldfusion.util.RuntimeWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The context of one request; one current context per thread. */
public class FusionContext implements Cloneable {
	private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

	private java.util.TimeZone timezone;

	/** The request's time zone, or null when none is set (the date functions then use the JVM default). */
	public java.util.TimeZone getTimezone() {
		return timezone;
	}

	public void setTimezone(java.util.TimeZone timezone) {
		this.timezone = timezone;
	}

	/** The request being served. */
	public HttpServletRequest request;
	public HttpServletResponse response;
	/** The request's built-in scopes by name: "URL" (a UrlScope) and "FORM" (a Scope); in a cfthread also its "ATTRIBUTES". */
	public Struct hiddenScope = new Struct();
	public Scope formScope;
	public NeoPageContext pageContext;

	public static FusionContext getCurrent() {
		return current.get();
	}

	/** Makes the given context current and returns the one that was. */
	public static FusionContext setCurrent(FusionContext context) {
		FusionContext previous = current.get();
		if (context == null)
			current.remove();
		else
			current.set(context);
		return previous;
	}

	/** The application's secureJSON setting: JSON output gets the "//" prefix. */
	public boolean secureJSON;

	/** The application's custom serializer, or null. */
	public coldfusion.runtime.provider.SerializerProxyWrapper serializerProxy;

	public boolean isSecureJSON() {
		return secureJSON;
	}

	/** The file a web-root path names. */
	public String getRealPath(String path) {
		return request.getServletContext().getRealPath(path);
	}

	/** The request's null support: null values stay null instead of reading as "". */
	public boolean preserveNullValues;

	public static boolean isPreserveNullValues() {
		FusionContext context = getCurrent();
		return context != null && context.preserveNullValues;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	private String applicationName;

	/** The name of the application the current request runs in; null outside an application. */
	public String getApplicationName() {
		return applicationName;
	}

	/** When the request started, and its time limit in milliseconds (0: none); see RequestMonitor. */
	public final long startTime = System.currentTimeMillis();
	public long requestTimeout;

	/** The call of a user function: its arguments, the component instance it runs on (or null), its result. */
	public coldfusion.runtime.ArgumentCollection args;
	public Object instance;
	public Object returnValue;
	/** Whether functions run on threads of their own (parallel collection functions), each on its own page context. */
	public boolean parallelCall;
	/** The context this one was started from, or null; and the component packages the page imports (a comma list). */
	public FusionContext parent;
	public String importList;
	/** The site the request is for, when the server hosts several; null when it does not. */
	public String siteName;
	private String pagePath;

	public boolean isParallelCall() {
		return parallelCall;
	}

	/** The file of the page or function running now. */
	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	public static String getSiteName() {
		FusionContext context = getCurrent();
		return context == null ? null : context.siteName;
	}

	private boolean restServiceCall;
	private String restServiceName;
	private boolean customRestResponse;
	private Object restCustomResponse;

	/** Whether the request is a REST call, and the REST application it names. */
	public void setRestServiceCall(boolean restServiceCall) {
		this.restServiceCall = restServiceCall;
	}

	public void setRestServiceName(String restServiceName) {
		this.restServiceName = restServiceName;
	}

	/**
	 * The REST response: the value a REST function returned, or what it set with RestSetResponse (a Map of
	 * STATUS, HEADERS and CONTENT, flagged as a custom response).
	 */
	public Object getRestCustomResponse() {
		return restCustomResponse;
	}

	public void setRestCustomResponse(Object restCustomResponse) {
		this.restCustomResponse = restCustomResponse;
	}

	public boolean isCustomRestResponse() {
		return customRestResponse;
	}

	public void setCustomRestResponse(boolean customRestResponse) {
		this.customRestResponse = customRestResponse;
	}

	/** The request with its body read into memory, so that it can be read again; it replaces request. */
	public HttpServletRequest getBufferedRequest() throws java.io.IOException {
		if (!(request instanceof BufferedRequest))
			request = new BufferedRequest(request);
		return request;
	}

	private static final class BufferedRequest extends jakarta.servlet.http.HttpServletRequestWrapper {
		private final byte[] body;

		BufferedRequest(HttpServletRequest request) throws java.io.IOException {
			super(request);
			body = request.getInputStream().readAllBytes();
		}

		public jakarta.servlet.ServletInputStream getInputStream() {
			java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(body);
			return new jakarta.servlet.ServletInputStream() {
				public int read() {
					return in.read();
				}

				public boolean isFinished() {
					return in.available() == 0;
				}

				public boolean isReady() {
					return true;
				}

				public void setReadListener(jakarta.servlet.ReadListener listener) {
					throw new UnsupportedOperationException();
				}
			};
		}

		public java.io.BufferedReader getReader() throws java.io.UnsupportedEncodingException {
			String charset = getCharacterEncoding();
			return new java.io.BufferedReader(new java.io.InputStreamReader(getInputStream(), charset == null ? "UTF-8" : charset));
		}
	}

	/** The cfthreads of the request by upper-case name, shared with the contexts its threads run in. */
	private Map<String, Task> userThreads = Collections.synchronizedMap(new LinkedHashMap<>());
	/** The name of the cfthread this context runs, or null in the request itself. */
	private String currentUserThreadName;

	public String getCurrentUserThreadName() {
		return currentUserThreadName;
	}

	public Task getUserThreadTask(String name) {
		return userThreads.get(name);
	}

	public String[] getAllCFthreadNames() {
		synchronized (userThreads) {
			return userThreads.keySet().toArray(new String[0]);
		}
	}

	public void registerUserThread(String name, Task task) {
		userThreads.put(name.toUpperCase(), task);
	}

	/**
	 * The context the named cfthread runs in: a copy of this one (its request, scopes and threads) whose built-in
	 * scopes the thread may add to without changing the request's.
	 */
	public FusionContext newUserThreadContext(String name) {
		try {
			FusionContext c = (FusionContext) clone();
			c.currentUserThreadName = name;
			c.parent = this;
			c.hiddenScope = new Struct(hiddenScope);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeWrapper(e);
		}
	}
}
