package coldfusion.compiler;

/** Evaluates the constant attribute values at compile time. */
public class EvaluateEngine {
	/** The value of a constant expression (a literal, or a negated one); any other throws NonConstantExpressionException. */
	public static String _String(ExprNode e) {
		if (e instanceof ASTliteral)
			return ((ASTliteral) e).getValue();
		if (e instanceof ASToperator && e.id == ASToperator.MINUS && e.subexpr(0) instanceof ASTliteral)
			return "-" + _String(e.subexpr(0));
		throw new NonConstantExpressionException(e.getStartToken());
	}
}
