package coldfusion.compiler;

/** A variable named by a dotted path, such as url.id or a.b.c, or an element of a value, such as a[1]. */
public class ASTstructureReference extends ExprNode {
	private final String path;

	public ASTstructureReference(String path) {
		super(0);
		this.path = path;
	}

	/** base[key] (and base.key where base is not a variable name): the two are its children. */
	public ASTstructureReference(ExprNode base, Node key) {
		super(0);
		this.path = null;
		jjtAddChild(base, 0);
		jjtAddChild(key, 1);
		base.jjtSetParent(this);
		key.jjtSetParent(this);
	}

	public String validatableName() {
		return path;
	}
}
