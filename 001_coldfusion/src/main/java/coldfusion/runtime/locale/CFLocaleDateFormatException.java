package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A value that cannot be formatted as a date in the locale. */
public class CFLocaleDateFormatException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public String value;

	public CFLocaleDateFormatException(String value) {
		this.value = value;
	}
}
