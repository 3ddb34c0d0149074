package coldfusion.compiler;

/** A variable named by a dotted path, such as url.id or a.b.c. */
public class ASTstructureReference extends ExprNode {
	private final String path;

	public ASTstructureReference(String path) {
		super(0);
		this.path = path;
	}

	public String validatableName() {
		return path;
	}
}
