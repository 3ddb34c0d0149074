package coldfusion.compiler;

/** A constant: template text, a string or a number as written. */
public class ASTliteral extends ExprNode {
	final String value;

	public ASTliteral(String value, Node parent) {
		super(0);
		this.value = value;
		jjtSetParent(parent);
	}

	public String getValue() {
		return value;
	}
}
