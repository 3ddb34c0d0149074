package coldfusion.compiler;

/** An attribute that must be a constant is given an expression. */
public class NonConstantExpressionException extends ParseException {
	private static final long serialVersionUID = 1L;

	public NonConstantExpressionException(Token token) {
		super(token);
	}
}
