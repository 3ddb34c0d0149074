/*
 * An unchecked error of type "Expression", extended by the date, number-range and JSON parse
 * errors.
 */
package coldfusion.runtime;

/** The "Expression" error type. */
public class ExpressionException extends NeoException {
	private static final long serialVersionUID = 1L;

	public ExpressionException() {
	}

	public ExpressionException(Throwable cause) {
		super(cause);
	}

	public String getType() {
		return "Expression";
	}
}
