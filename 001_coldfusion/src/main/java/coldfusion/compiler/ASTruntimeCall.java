package coldfusion.compiler;

/**
 * A function call; its first child is the ASTfuncparams with the arguments, the second the target, if any
 * (obj.f()). A built-in function's call has the Java method bound on the ASTfuncparams; any other call names a
 * function value, looked up as a variable, or as a member of the target.
 */
public class ASTruntimeCall extends ExprNode {
	final String name;

	ASTruntimeCall(String name) {
		super(0);
		this.name = name;
	}

	ASTfuncparams getParams() {
		return (ASTfuncparams) jjtGetChild(0);
	}

	ExprNode getTarget() {
		return jjtGetNumChildren() > 1 ? (ExprNode) jjtGetChild(1) : null;
	}
}
