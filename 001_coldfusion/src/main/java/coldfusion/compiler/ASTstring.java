package coldfusion.compiler;

/** A string with #expressions# in it; its value joins its children's values. */
public class ASTstring extends ExprNode {
	public ASTstring(int id) {
		super(id);
	}
}
