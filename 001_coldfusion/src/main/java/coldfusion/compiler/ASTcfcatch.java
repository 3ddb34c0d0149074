/*
 * Models one catch clause. It resolves the variable name that receives the caught exception and
 * the list of exception types to catch. The types come from the TYPE attribute plus any extra type
 * expressions added through addExceptionExpr. They are evaluated lazily on first request and then
 * cached in exceptionTypes. validate() reads that list and rejects a clause that lists several
 * types when one of them is "any".
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

final class ASTcfcatch extends TagNode {
	private static String cfCatch = "CFCATCH";
	String varName = null;
	/**
	 * Once this list is non-empty, getExceptionTypes no longer reads the attributes, so types
	 * added through addCatchtype take the place of the TYPE attribute.
	 */
	private List<String> exceptionTypes = new ArrayList<>(1);
	/**
	 * Stays null until addExceptionExpr is first called; entry k lines up with exceptionTypes
	 * entry k+1, because entry 0 comes from TYPE.
	 */
	private List<ExprNode> additionalExceptionExpr = null;

	public ASTcfcatch(int id) {
		super(id);
	};

	public void setVarname(Token t) {
		varName = t.image;
	}

	/**
	 * Resolves the name once and caches it: an evaluated NAME attribute, which must be a simple
	 * identifier, or else the default "CFCATCH".
	 */
	public String getVarname() {
		if (varName != null) {
			return varName;
		} else {
			if (getAttrNode("NAME") != null) {
				ExprNode exceptionExpr = getAttrNode("NAME");
				varName = EvaluateEngine._String(exceptionExpr);
				if (!CFMLParserBase.isValidSimpleIdentifier(varName)) {
					throw new CFMLParserBase.InvalidSimpleIdentifierException(exceptionExpr.getStartToken().next);
				}
			} else {
				varName = cfCatch;
			}

			return varName;
		}
	}

	public void addCatchtype(String catchType) {
		exceptionTypes.add(catchType);
	}

	public void validate() {
		getExceptionTypes();
		if (this.exceptionTypes.size() > 1) {
			int i = 0;
			boolean hasAny = false;
			for ( ; i < this.exceptionTypes.size(); i++) {
				if(this.exceptionTypes.get(i).equalsIgnoreCase("any")) {
					hasAny = true;
					break;
				}
			}

			// only fail when any and other exceptions are mixed;
			// multiple identical exceptions are allowed
			if (hasAny) {
				if(additionalExceptionExpr != null) {
					// Maps the index of "any" back to its expression, for example types [IO, ANY]
					// give i=1 and point at additional entry 0; when TYPE itself is "any" (i=0),
					// the error points at the first extra expression.
					throw new DisallowedCatchClauseExceptionType(additionalExceptionExpr.get(i == 0 ? 0 : i - 1).getStartToken());
				} else {
					throw new DisallowedCatchClauseExceptionType();
				}
			}
		}

	}

	public void accept(JJTreeVisitor cfml) throws ParseException {
		walkChildren(cfml);
	}

	/**
	 * Without a TYPE attribute the list becomes just "ANY", and any additional expressions are
	 * ignored.
	 */
	public List<String> getExceptionTypes() {
		// lazy implementation
		if (exceptionTypes.size() == 0) {
			ExprNode node = getAttrNode("TYPE");
			if (node != null) {
				exceptionTypes.add(EvaluateEngine._String(node));

				if (additionalExceptionExpr != null) {
					for (Node ex : additionalExceptionExpr) {
						exceptionTypes.add(EvaluateEngine._String((ExprNode)ex));
					}
				}
			} else {
				exceptionTypes.add("ANY");
			}
		}

		return exceptionTypes;
	}

	public List<ExprNode> getAdditionalExceptionExpr() {
		return additionalExceptionExpr;
	}

	public void addExceptionExpr(Node node) {
		if (additionalExceptionExpr == null) {
			additionalExceptionExpr = new ArrayList<ExprNode>(1);
		}
		additionalExceptionExpr.add((ExprNode)node);
	}

	/**
	 * Wraps a bare token as a literal node whose start and end are that token, so later errors
	 * report its position.
	 */
	public void addExceptionExpr(Token attrToken) throws ParseException {
		if (additionalExceptionExpr == null) {
			additionalExceptionExpr = new ArrayList<ExprNode>(1);
		}

		Node adhocNode = new ASTliteral(attrToken.image, this);
		adhocNode.setStartToken(attrToken);
		adhocNode.setEndToken(attrToken);

		additionalExceptionExpr.add((ExprNode)adhocNode);
	}
}
