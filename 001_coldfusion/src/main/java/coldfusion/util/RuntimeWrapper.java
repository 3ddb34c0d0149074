package coldfusion.util;

/** Carries a checked exception through code that cannot declare it; the cause is the wrapped throwable. */
public class RuntimeWrapper extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeWrapper(Throwable cause) {
		super(cause);
	}
}
