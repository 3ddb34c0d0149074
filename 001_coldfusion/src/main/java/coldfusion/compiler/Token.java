package coldfusion.compiler;

/** A token of a template: its kind, its text and where it starts. */
public class Token {
	public int kind;
	public String image;
	public Token next;
	public int beginLine;
	public int beginColumn;

	public static Token newToken(int kind) {
		Token t = new Token();
		t.kind = kind;
		return t;
	}
}
