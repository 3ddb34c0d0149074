/*
 * A recursive-descent parser over one piece of template text, sharing the line and column counting
 * of the CFMLParser that owns it: base is where the text starts in the template, so every token
 * reports its place in the whole file. The only state is pos, which ws, accept and the word
 * helpers advance; most methods call ws first, so pos is past blanks and comments before anything
 * is matched. Expressions descend by precedence through expr, and, not, comparison, concat,
 * additive, multiplicative, unary, postfix and primary, each binary level folding its operands to
 * the left. Any mismatch throws the ParseException that error builds from the text at pos.
 */
package coldfusion.compiler;

/**
 * Stand-in for the script and expression part of the template compiler's generated parser, used by CFMLParser
 * for cfscript bodies, cfset, cfreturn and #expressions#. Expressions: string and number literals, true/false,
 * variables with dots and a[expr], the arithmetic, concatenation, comparison and logical operators,
 * parentheses, calls of built-in and user functions and function expressions. Statements: assignments (also
 * var and the compound operators), expression statements, return, blocks, try/catch/finally and functions.
 */
class CFScriptParser {
	/**
	 * The index picks the operator kind, 130 plus the index: "*=" is 130, "+=" 132, "%=" 135.
	 */
	private static final String[] ASSIGN_OPS = { "*=", "/=", "+=", "-=", "&=", "%=" };
	private final CFMLParser owner;
	private final String src;
	/**
	 * Offset of src in the template, added to every position in token.
	 */
	private final int base;
	private int pos;

	CFScriptParser(CFMLParser owner, String src, int base) {
		this.owner = owner;
		this.src = src;
		this.base = base;
	}

	/** The whole text as one expression. */
	Node parseExpression() {
		Node e = expr();
		// Text left after the expression is an error, so "a b" fails at "b".
		if (ws() < src.length())
			throw error();
		return e;
	}

	/** The statements of the text, added to parent. */
	void parseStatements(Node parent) {
		while (ws() < src.length())
			statement(parent);
	}

	private void statement(Node parent) {
		int at = ws();
		if (acceptWord("try")) {
			tryStatement(parent, at);
		} else if (acceptWord("return")) {
			ASTcftag ret = new ASTcftag(0);
			ret.tagName = token("cfreturn", at);
			ret.calledName = "return";
			// A return at ";", "}" or the end of the text has no expression.
			if (ws() < src.length() && src.charAt(pos) != ';' && src.charAt(pos) != '}')
				add(ret, expr());
			accept(";");
			add(parent, ret);
		} else if (src.charAt(pos) == '{') {
			ASTcfscriptStatement list = new ASTcfscriptStatement(0, ASTcfscriptStatement.STATEMENT_LIST);
			block(list);
			add(parent, list);
		} else if (lookingAtWord("function") && !isNext("function", '(')) {
			acceptWord("function");
			add(parent, function(false, at));
		} else {
			add(parent, simpleStatement());
			// The ";" is optional: accept returns false without moving when it is absent.
			accept(";");
		}
	}

	/** The whole text as one assignment or expression statement (cfset). */
	ASTcfscriptStatement parseSet() {
		ASTcfscriptStatement stmt = simpleStatement();
		if (ws() < src.length())
			throw error();
		return stmt;
	}

	/** An assignment (var, =, or a compound operator) or an expression, without the ";". */
	private ASTcfscriptStatement simpleStatement() {
		int at = ws();
		boolean isVar = acceptWord("var");
		Node lhs = expr();
		int opAt = ws();
		int kind = 0;
		// At most one operator matches, as their first characters differ; "x += 1" gives index 2,
		// kind 132.
		for (int i = 0; i < ASSIGN_OPS.length; i++)
			if (src.startsWith(ASSIGN_OPS[i], pos))
				kind = 130 + i;
		// A lone "=" is a plain assignment, kind staying 0; anything else makes the text an
		// expression statement.
		if (kind == 0 && !(src.startsWith("=", pos) && !src.startsWith("==", pos))) {
			if (isVar)
				throw error();
			ASTcfscriptStatement stmt = new ASTcfscriptStatement(0, ASTcfscriptStatement.EXPRESSION);
			stmt.setStartToken(token(src.substring(at, pos).trim(), at));
			add(stmt, lhs);
			return stmt;
		}
		// Only a variable or structure reference can be assigned, and var takes only a plain name.
		if (!(lhs instanceof ASTsimpleVariableReference || lhs instanceof ASTstructureReference) || isVar && !(lhs instanceof ASTsimpleVariableReference))
			throw error();
		Token op = token(kind == 0 ? "=" : src.substring(pos, pos + 2), opAt);
		op.kind = kind;
		pos += kind == 0 ? 1 : 2;
		ASTcfscriptStatement stmt = new ASTcfscriptStatement(0, ASTcfscriptStatement.ASSIGNMENT);
		stmt.setStartToken(lhs.getStartToken());
		if (isVar)
			lhs = at(new ASTstructureReference("local." + ((ASTsimpleVariableReference) lhs).getVariableName()), lhs.getStartToken());
		stmt.setNamedAttribute("LVAL", lhs);
		stmt.setNamedAttribute("RVAL", expr());
		if (kind != 0) {
			stmt.setStmtSubType(op);
			stmt.preTransformAssignment(double.class);
		}
		return stmt;
	}

	private void tryStatement(Node parent, int at) {
		// Numbering comes from the owner, so script and tag try statements share one counter and
		// each gets its own throwable name.
		ASTcftry t = owner.newTry(token("try", at));
		t.setIsscript(true);
		block(t);
		while (ws() < src.length() && lookingAtWord("catch")) {
			int catchAt = pos;
			acceptWord("catch");
			ASTcfcatch c = new ASTcfcatch(0);
			c.tagName = token("catch", catchAt);
			c.parser = owner;
			expect("(");
			ASTexprlist attrs = new ASTexprlist(0);
			Token type = typeName();
			// The first type is the TYPE attribute; types after "|" are added as extra exception
			// expressions, then the variable name follows: "catch (any e)".
			attrs.add("TYPE", at(new ASTliteral(type.image, null), type));
			c.setAttrList(attrs);
			while (accept("|"))
				c.addExceptionExpr(typeName());
			c.setVarname(identifier());
			expect(")");
			// Checked in the same order as a cfcatch tag in CFMLParser.
			c.validate();
			c.getVarname();
			block(c);
			t.registerCatch(c);
		}
		if (acceptWord("finally")) {
			ASTcffinally f = new ASTcffinally(0);
			block(f);
			t.registerFinally(f);
		}
		add(parent, t);
	}

	/** A catch type: a dotted name or a quoted string. */
	private Token typeName() {
		int at = ws();
		if (pos < src.length() && (src.charAt(pos) == '"' || src.charAt(pos) == '\'')) {
			// A quoted type ends at the next same quote; no doubling is read.
			int end = src.indexOf(src.charAt(pos), pos + 1);
			if (end < 0)
				throw error();
			pos = end + 1;
			return token(src.substring(at + 1, end), at);
		}
		while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '.'))
			pos++;
		if (pos == at)
			throw error();
		return token(src.substring(at, pos), at);
	}

	/** A function after the word "function": named (a definition) or not (a function expression). */
	private ASTcffunction function(boolean expression, int at) {
		ASTcffunction fn = new ASTcffunction(0);
		fn.tagName = token("function", at);
		fn.calledName = "function";
		fn.parser = owner;
		fn.setStartToken(fn.tagName);
		ASTexprlist attrs = new ASTexprlist(0);
		Token name = expression ? null : identifier();
		if (name != null)
			attrs.add("name", at(new ASTliteral(name.image, null), name));
		expect("(");
		if (!accept(")")) {
			do
				fn.params.addParameter(identifier());
			while (accept(","));
			expect(")");
		}
		if (expression)
			fn.setAttrList("function", attrs);
		else
			fn.setAttrList(name, attrs);
		block(fn);
		// Closed only once its body block is parsed.
		fn.jjtClose();
		return fn;
	}

	private void block(Node parent) {
		expect("{");
		while (ws() < src.length() && src.charAt(pos) != '}')
			statement(parent);
		expect("}");
	}

	private Node expr() {
		Node left = and();
		// Left fold: "a OR b OR c" becomes OR(OR(a, b), c); at is the operator's position after
		// blanks.
		for (int at = ws(); accept("||") || acceptWord("OR"); at = ws())
			left = op(ASToperator.OR, at, left, and());
		return left;
	}

	private Node and() {
		Node left = not();
		for (int at = ws(); accept("&&") || acceptWord("AND"); at = ws())
			left = op(ASToperator.AND, at, left, not());
		return left;
	}

	private Node not() {
		int at = ws();
		// NOT is looser than comparison, so "NOT a EQ b" is NOT(a EQ b); it recurses, so "NOT NOT
		// x" nests.
		if (acceptWord("NOT") || symbol("!"))
			return op(ASToperator.NOT, at, not(), null);
		return comparison();
	}

	/**
	 * Order matters: "<=" and ">=" must come before "<" and ">", which accept would otherwise
	 * match first; "IS" is last, so its index tells comparison to look for "IS NOT", which gives
	 * NEQ.
	 */
	private static final String[] COMPARE = { "==", "!=", "<=", ">=", "<", ">", "GTE", "LTE", "NEQ", "EQ", "GT", "LT", "IS" };
	private static final int[] COMPARE_OPS = { ASToperator.EQ_OP, ASToperator.NEQ_OP, ASToperator.LTE_OP, ASToperator.GTE_OP,
			ASToperator.LT_OP, ASToperator.GT_OP, ASToperator.GTE, ASToperator.LTE, ASToperator.NEQ, ASToperator.EQ, ASToperator.GT,
			ASToperator.LT, ASToperator.EQ };

	private Node comparison() {
		Node left = concat();
		for (int at = ws(), i; (i = compareOp()) >= 0; at = ws())
			left = op(i == COMPARE.length - 1 && acceptWord("NOT") ? ASToperator.NEQ : COMPARE_OPS[i], at, left, concat());
		return left;
	}

	private int compareOp() {
		for (int i = 0; i < COMPARE.length; i++)
			if (Character.isLetter(COMPARE[i].charAt(0)) ? acceptWord(COMPARE[i]) : accept(COMPARE[i]))
				return i;
		return -1;
	}

	private Node concat() {
		Node left = additive();
		// symbol rejects "&&" and "&=", leaving them to the and level and to assignments.
		for (int at = ws(); symbol("&"); at = ws())
			left = op(ASToperator.CONCAT, at, left, additive());
		return left;
	}

	private Node additive() {
		Node left = multiplicative();
		for (int at = ws(); symbol("+") || symbol("-"); at = ws())
			left = op(src.charAt(at) == '+' ? ASToperator.ADD : ASToperator.SUBTRACT, at, left, multiplicative());
		return left;
	}

	private Node multiplicative() {
		Node left = unary();
		// "MOD" starts with "M", so it falls to the last choice, MOD.
		for (int at = ws(); symbol("*") || symbol("/") || symbol("%") || acceptWord("MOD"); at = ws())
			left = op(src.charAt(at) == '*' ? ASToperator.MULTIPLY : src.charAt(at) == '/' ? ASToperator.DIVIDE : ASToperator.MOD, at, left, unary());
		return left;
	}

	private Node unary() {
		int at = ws();
		// symbol refuses "--" and "-=", so only a single "-" is negation.
		if (symbol("-"))
			return op(ASToperator.MINUS, at, unary(), null);
		return postfix(primary());
	}

	private Node postfix(Node e) {
		while (true) {
			int at = ws();
			if (accept(".")) {
				Token name = identifier();
				// A member followed by "(" is a method call with the value so far as its target.
				if (ws() < src.length() && src.charAt(pos) == '(') {
					e = call(name, (ExprNode) e);
				} else if (e instanceof ASTsimpleVariableReference || e instanceof ASTstructureReference && e.jjtGetNumChildren() == 0) {
					String path = e instanceof ASTsimpleVariableReference ? ((ASTsimpleVariableReference) e).getVariableName()
							: ((ASTstructureReference) e).validatableName();
					e = at(new ASTstructureReference(path + "." + name.image), e.getStartToken());
				} else {
					e = at(new ASTstructureReference((ExprNode) e, at(new ASTliteral(name.image, null), name)), e.getStartToken());
				}
			} else if (accept("[")) {
				e = at(new ASTstructureReference((ExprNode) e, expr()), e.getStartToken());
				expect("]");
			} else if (src.startsWith("(", pos) && e instanceof ASTsimpleVariableReference) {
				e = call(e.getStartToken(), null);
			} else {
				return e;
			}
		}
	}

	/** A call; its target, if any, is the value whose member it calls. */
	private ExprNode call(Token name, ExprNode target) {
		// The parameter list is the call's first child and the target, if any, its second.
		ASTruntimeCall call = at(new ASTruntimeCall(name.image), name);
		ASTfuncparams params = new ASTfuncparams(0);
		params.setFunctionName(name.image);
		add(call, params);
		if (target != null)
			add(call, target);
		expect("(");
		if (!accept(")")) {
			do
				add(params, expr());
			while (accept(","));
			expect(")");
		}
		return call;
	}

	private Node primary() {
		int at = ws();
		if (pos >= src.length())
			throw error();
		char c = src.charAt(pos);
		if (c == '"' || c == '\'') {
			int end = pos + 1;
			// Doubled quotes and "##" are stepped over, and a single "#" jumps to its closing "#",
			// so in "a#f("x")#b" the inner quotes do not end the string; Math.max keeps end when
			// no closing "#" exists.
			while (end < src.length() && (src.charAt(end) != c || src.startsWith("" + c + c, end))) {
				if (src.startsWith("##", end) || src.startsWith("" + c + c, end))
					end++;
				else if (src.charAt(end) == '#')
					end = Math.max(end, src.indexOf('#', end + 1));
				end++;
			}
			if (end >= src.length())
				throw error();
			pos = end + 1;
			// literal=true makes parseString turn doubled quotes into one; base+at+1 is the
			// template offset just inside the quote.
			return at(owner.parseString(src.substring(at + 1, end), base + at + 1, true), token(src.substring(at, pos), at));
		}
		if (accept("(")) {
			Node e = expr();
			expect(")");
			return e;
		}
		// A number is the run of digits and dots, kept as literal text.
		if (Character.isDigit(c) || c == '.') {
			while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.'))
				pos++;
			return at(new ASTliteral(src.substring(at, pos), null), token(src.substring(at, pos), at));
		}
		if (lookingAtWord("function")) {
			acceptWord("function");
			return function(true, at);
		}
		Token name = identifier();
		// true and false in any case become lower-case literals.
		if (name.image.equalsIgnoreCase("true") || name.image.equalsIgnoreCase("false"))
			return at(new ASTliteral(name.image.toLowerCase(), null), name);
		return at(new ASTsimpleVariableReference(name.image), name);
	}

	private static ASToperator op(int code, int at, Node left, Node right) {
		ASToperator op = new ASToperator(code);
		add(op, left);
		if (right != null)
			add(op, right);
		// For NOT and negation right is null and the single operand is left.
		op.setStartToken(left.getStartToken());
		return op;
	}

	private static void add(Node parent, Node child) {
		child.jjtSetParent(parent);
		parent.jjtAddChild(child, parent.jjtGetNumChildren());
	}

	/**
	 * Start and end are the same token, so the node spans just that token.
	 */
	private static <T extends Node> T at(T node, Token t) {
		node.setStartToken(t);
		node.setEndToken(t);
		return node;
	}

	private Token identifier() {
		int at = ws();
		while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_'))
			pos++;
		// An empty name or one starting with a digit is an error.
		if (pos == at || Character.isDigit(src.charAt(at)))
			throw error();
		return token(src.substring(at, pos), at);
	}

	/** Skips blanks and comments; the position after them. */
	private int ws() {
		while (pos < src.length()) {
			if (Character.isWhitespace(src.charAt(pos)))
				pos++;
			else if (src.startsWith("//", pos))
				pos = src.indexOf('\n', pos) < 0 ? src.length() : src.indexOf('\n', pos);
			else if (src.startsWith("/*", pos))
				pos = src.indexOf("*/", pos) < 0 ? src.length() : src.indexOf("*/", pos) + 2;
			else
				break;
		}
		return pos;
	}

	private boolean accept(String s) {
		ws();
		if (!src.startsWith(s, pos))
			return false;
		pos += s.length();
		return true;
	}

	/** An operator character that does not start a compound assignment or a doubled operator. */
	private boolean symbol(String s) {
		// Tests at pos without skipping blanks, so callers call ws first; "+=" and "++" are both
		// refused for "+".
		return src.startsWith(s, pos) && !src.startsWith(s + "=", pos) && !src.startsWith(s + s, pos) && accept(s);
	}

	private void expect(String s) {
		if (!accept(s))
			throw error();
	}

	private boolean lookingAtWord(String w) {
		ws();
		int end = pos + w.length();
		// Case-insensitive, and the word must end at a non-name character: "order" does not match
		// "OR".
		return src.regionMatches(true, pos, w, 0, w.length())
				&& (end >= src.length() || !(Character.isLetterOrDigit(src.charAt(end)) || src.charAt(end) == '_'));
	}

	private boolean acceptWord(String w) {
		if (!lookingAtWord(w))
			return false;
		pos += w.length();
		return true;
	}

	/** Whether the word w at pos is followed, after blanks, by c. */
	private boolean isNext(String w, char c) {
		// Only whitespace is skipped here, not comments.
		int i = pos + w.length();
		while (i < src.length() && Character.isWhitespace(src.charAt(i)))
			i++;
		return i < src.length() && src.charAt(i) == c;
	}

	private Token token(String image, int at) {
		return owner.token(image, base + at);
	}

	private ParseException error() {
		int end = pos;
		// The error token is the non-blank run at pos, or "end of expression" when nothing is
		// left.
		while (end < src.length() && !Character.isWhitespace(src.charAt(end)))
			end++;
		return new ParseException(token(pos < src.length() ? src.substring(pos, end) : "end of expression", pos));
	}
}
