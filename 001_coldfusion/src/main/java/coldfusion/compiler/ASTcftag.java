package coldfusion.compiler;

/** A tag of the template language. */
public class ASTcftag extends TagNode {
	public ASTcftag(int id) {
		super(id);
	}
}
