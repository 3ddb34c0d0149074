package coldfusion.compiler;

/** A catch clause names "any" together with other exception types. */
public class DisallowedCatchClauseExceptionType extends ParseException {
	private static final long serialVersionUID = 1L;

	public DisallowedCatchClauseExceptionType() {
	}

	public DisallowedCatchClauseExceptionType(Token token) {
		super(token);
	}
}
