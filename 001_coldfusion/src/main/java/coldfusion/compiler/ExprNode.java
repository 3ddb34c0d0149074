package coldfusion.compiler;

/** An expression: a node that gives a value, with the static Java type the code generator gives it. */
public abstract class ExprNode extends Node {
	private Class type;

	protected ExprNode(int id) {
		super(id);
	}

	public void setType(Class type) {
		this.type = type;
	}

	public Class getType() {
		return type;
	}

	/** The i-th operand. */
	public ExprNode subexpr(int i) {
		return (ExprNode) jjtGetChild(i);
	}
}
