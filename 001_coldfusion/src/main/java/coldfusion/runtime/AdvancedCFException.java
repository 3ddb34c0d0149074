package coldfusion.runtime;

/** Base of the errors whose type a subclass names by overriding getType(). */
public class AdvancedCFException extends NeoException {
	private static final long serialVersionUID = 1L;
}
