package coldfusion.compiler;

/**
 * A pass over a parse tree; each node kind that a pass treats apart gets a visit method here. A pass overrides
 * the visits it needs; the nodes walk their children themselves.
 */
public interface JJTreeVisitor {
	default void visit(ASTcfscriptStatement node) throws ParseException {
	}

	default void visit(ASTfuncparams node) throws ParseException {
	}

	default void visit(ASToperator node) throws ParseException {
	}
}
