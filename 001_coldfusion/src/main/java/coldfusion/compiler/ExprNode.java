package coldfusion.compiler;

/** An expression: a node that gives a value. */
public abstract class ExprNode extends Node {
	protected ExprNode(int id) {
		super(id);
	}
}
