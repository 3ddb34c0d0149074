package coldfusion.filter;

/** The context of one request; one current context per thread. */
public class FusionContext {
	private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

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

	/** The request being served. */
	public jakarta.servlet.ServletRequest request;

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
}
