package coldfusion.compiler;

/** A template does not parse; the token is where the parser stopped. */
public class ParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public Token currentToken;

	public ParseException() {
	}

	public ParseException(Token token) {
		currentToken = token;
	}

	public String getMessage() {
		if (currentToken == null)
			return getClass().getSimpleName();
		return getClass().getSimpleName() + ": invalid construct \"" + currentToken.image + "\" at line "
				+ currentToken.beginLine + ", column " + currentToken.beginColumn;
	}

	public String getDetail() {
		return "";
	}
}
