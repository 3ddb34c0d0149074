package coldfusion.runtime;

/** A date part name or a date string that the date functions do not accept. */
public class IllegalDateArgumentException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public String value;

	public IllegalDateArgumentException(String value) {
		this.value = value;
	}
}
