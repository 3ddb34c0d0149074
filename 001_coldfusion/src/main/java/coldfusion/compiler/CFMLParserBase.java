package coldfusion.compiler;

/** What the template parser shares with the parse-tree nodes. */
public class CFMLParserBase {
	/** A name made of letters, digits and underscores that does not start with a digit. */
	public static boolean isValidSimpleIdentifier(String s) {
		return s != null && s.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	/** A name that must be a simple identifier is not one. */
	public static class InvalidSimpleIdentifierException extends ParseException {
		private static final long serialVersionUID = 1L;

		public InvalidSimpleIdentifierException(Token token) {
			super(token);
		}
	}
}
