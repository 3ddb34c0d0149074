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
}
