package coldfusion.runtime;

/** A date mask that cannot be used to read a date. */
public class IllegalDateFormatException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public String mask;

	public IllegalDateFormatException(String mask) {
		this.mask = mask;
	}
}
