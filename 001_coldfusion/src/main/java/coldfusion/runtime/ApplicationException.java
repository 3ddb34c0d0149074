package coldfusion.runtime;

/** The "Application" error type. */
public class ApplicationException extends NeoException {
	private static final long serialVersionUID = 1L;

	public ApplicationException() {
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	/** For the errors that carry their message text as it is given. */
	protected ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getType() {
		return "Application";
	}
}
