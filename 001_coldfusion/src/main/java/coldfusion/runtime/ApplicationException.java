package coldfusion.runtime;

/** The "Application" error type. */
public class ApplicationException extends NeoException {
	private static final long serialVersionUID = 1L;

	public ApplicationException() {
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	public String getType() {
		return "Application";
	}
}
