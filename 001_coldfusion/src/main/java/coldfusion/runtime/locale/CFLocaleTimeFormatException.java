package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A value that cannot be formatted as a time in the locale. */
public class CFLocaleTimeFormatException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public String value;

	public CFLocaleTimeFormatException(String value) {
		this.value = value;
	}
}
