package coldfusion.compiler;

import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the template compiler's generated parser: a small hand-written parser that builds the parse tree
 * which CFMLInterpreter runs. It knows template text, comments, tags with their attributes (a tag has a body when
 * an end tag closes it), #expressions# in cfoutput bodies, in the bodies of functions with output="true" and in
 * attribute values ("##" is a "#"), cfset, cfscript, cfreturn, cftry/cfcatch/cffinally, cffunction/cfargument and
 * cfcomponent/cfproperty. Expressions and script statements are those that CFScriptParser reads.
 */
public class CFMLParser extends CFMLParserBase {
	private final String src;
	private int pos;
	private int outputDepth;
	private final Deque<Node> open = new ArrayDeque<>();
	private final TranslationContext translationContext = new TranslationContext();
	private boolean isInterface;
	/** Numbers the try statements, so that each has a throwable name of its own. */
	private int tryCount;

	public CFMLParser(String src) {
		this.src = src;
	}

	/** The template's parse tree: a statement whose children are the template's text, expressions and tags. */
	public Node parse() {
		StatementNode root = new StatementNode(0);
		open.push(root);
		StringBuilder text = new StringBuilder();
		while (pos < src.length()) {
			if (src.startsWith("<!---", pos)) {
				int end = src.indexOf("--->", pos);
				if (end < 0)
					throw new ParseException(token("<!---", pos));
				pos = end + 4;
			} else if (isTagStart("</cf")) {
				addText(text);
				parseEndTag();
			} else if (isTagStart("<cf")) {
				addText(text);
				parseStartTag();
			} else if (outputDepth > 0 && src.charAt(pos) == '#') {
				if (src.startsWith("##", pos)) {
					text.append('#');
					pos += 2;
				} else {
					addText(text);
					add(open.peek(), parseHash());
				}
			} else {
				text.append(src.charAt(pos++));
			}
		}
		addText(text);
		while (open.size() > 1)
			closeWithoutBody(open.pop());
		root.accept(new FunctionBinder());
		return root;
	}

	private boolean isTagStart(String prefix) {
		return src.regionMatches(true, pos, prefix, 0, prefix.length()) && pos + prefix.length() < src.length()
				&& Character.isLetter(src.charAt(pos + prefix.length()));
	}

	private void addText(StringBuilder text) {
		if (text.length() > 0) {
			add(open.peek(), new ASTliteral(text.toString(), null));
			text.setLength(0);
		}
	}

	private static void add(Node parent, Node child) {
		child.jjtSetParent(parent);
		parent.jjtAddChild(child, parent.jjtGetNumChildren());
	}

	private void parseStartTag() {
		int start = pos;
		pos++;
		String name = readName().toLowerCase();
		Token tagToken = token(name, start);
		if (!CFMLInterpreter.isTag(name))
			throw new ParseException(tagToken);
		if (name.equals("cfset") || name.equals("cfreturn") || name.equals("cfscript")) {
			parseScriptTag(name, tagToken);
			return;
		}
		Node node = newTagNode(name, tagToken);
		ASTexprlist attrs = new ASTexprlist(0);
		boolean hasBody = false;
		while (!hasBody) {
			skipSpace();
			if (pos >= src.length())
				throw new ParseException(tagToken);
			if (src.startsWith("/>", pos)) {
				pos += 2;
				break;
			}
			if (src.charAt(pos) == '>') {
				pos++;
				hasBody = true;
				break;
			}
			String attr = readName();
			if (attr.isEmpty())
				throw new ParseException(token(src.substring(pos, pos + 1), pos));
			skipSpace();
			String value = "";
			int valueStart = pos;
			if (pos < src.length() && src.charAt(pos) == '=') {
				pos++;
				skipSpace();
				valueStart = pos;
				value = readValue();
			}
			ExprNode v = parseString(value, valueStart, false);
			if (v.getStartToken() == null)
				v.setStartToken(token(value, valueStart));
			attrs.add(attr, v);
		}
		if (node instanceof ASTcffunction)
			((ASTcffunction) node).setAttrList(tagToken, attrs);
		else if (node instanceof TagNode)
			((TagNode) node).setAttrList(attrs);
		Node parent = name.equals("cfargument") ? enclosing(ASTfunctionDefinition.class)
				: node instanceof ASTcfcatch || node instanceof ASTcffinally ? enclosing(ASTcftry.class) : open.peek();
		if (node instanceof ASTcfcatch && parent instanceof ASTcftry) {
			((ASTcfcatch) node).validate();
			((ASTcfcatch) node).getVarname();
			((ASTcftry) parent).registerCatch((ASTcfcatch) node);
		} else if (node instanceof ASTcffinally && parent instanceof ASTcftry) {
			((ASTcftry) parent).registerFinally((ASTcffinally) node);
		} else if (node instanceof ASTcfcatch || node instanceof ASTcffinally) {
			throw new ParseException(tagToken);
		} else {
			add(parent, node);
		}
		if (name.equals("cfargument") && parent instanceof ASTfunctionDefinition) {
			if (attrs.get("name") == null)
				throw new RequiredAttributesException(name, "name");
			((ASTfunctionDefinition) parent).params.addParameter(((TagNode) node).extractToken(attrs.get("name"), tagToken, "name"));
		}
		if (name.equals("cfinterface"))
			isInterface = true;
		if (name.equals("cfoutput") && hasBody)
			outputDepth++;
		if (hasBody)
			open.push(node);
		else if (node instanceof ASTcffunction)
			((ASTcffunction) node).jjtClose();
	}

	/** The innermost open node of the given kind: the tags left open (no end tag) above it are closed without body. */
	private Node enclosing(Class<?> kind) {
		while (!kind.isInstance(open.peek()) && open.peek() instanceof ASTcftag && !(open.peek() instanceof ASTfunctionDefinition))
			closeWithoutBody(open.pop());
		return open.peek();
	}

	/** The node of a tag: the try, catch, finally, function and property nodes, or a generic tag. */
	private Node newTagNode(String name, Token tagToken) {
		Node node;
		switch (name) {
		case "cftry":
			return newTry(tagToken);
		case "cffinally":
			node = new ASTcffinally(0);
			node.setStartToken(tagToken);
			return node;
		case "cfcatch":
			node = new ASTcfcatch(0);
			break;
		case "cffunction":
			node = new ASTcffunction(0);
			break;
		case "cfproperty":
			node = new ASTcfproperty(0);
			break;
		default:
			node = new ASTcftag(0);
		}
		((TagNode) node).tagName = tagToken;
		((TagNode) node).parser = this;
		node.setStartToken(tagToken);
		return node;
	}

	/** A try statement, with a throwable name of its own. */
	ASTcftry newTry(Token t) {
		ASTcftry node = new ASTcftry(0);
		node.tryCatchUniqueSuffix = tryCount++;
		node.setStartToken(t);
		return node;
	}

	/**
	 * cfset (an assignment or an expression), cfreturn (an expression, if any) up to the end of the tag, and
	 * cfscript (statements up to its end tag).
	 */
	private void parseScriptTag(String name, Token tagToken) {
		int start = pos;
		String text;
		if (name.equals("cfscript")) {
			int open = pos = src.indexOf('>', pos) + 1;
			int end = src.toLowerCase().indexOf("</cfscript>", pos);
			if (open == 0 || end < 0)
				throw new ParseException(tagToken);
			pos = end + "</cfscript>".length();
			ASTcfscriptStatement list = new ASTcfscriptStatement(0, ASTcfscriptStatement.STATEMENT_LIST);
			list.setStartToken(tagToken);
			new CFScriptParser(this, src.substring(open, end), open).parseStatements(list);
			add(this.open.peek(), list);
			return;
		}
		text = readValueUntilTagEnd();
		if (text.endsWith("/"))
			text = text.substring(0, text.length() - 1);
		CFScriptParser script = new CFScriptParser(this, text, start);
		if (name.equals("cfset")) {
			add(open.peek(), script.parseSet());
			return;
		}
		ASTcftag ret = new ASTcftag(0);
		ret.tagName = tagToken;
		ret.setStartToken(tagToken);
		if (!text.isBlank())
			add(ret, script.parseExpression());
		add(open.peek(), ret);
	}

	/** Tells the parser that the body of the given tag produces output: #expressions# in it are evaluated. */
	void pushBodyTag(Token t) {
		outputDepth++;
	}

	void popBodyTag() {
		outputDepth--;
	}

	/** Whether the file being parsed is an interface (a cfinterface). */
	boolean isInterface() {
		return isInterface;
	}

	TranslationContext getTranslationContext() {
		return translationContext;
	}

	private void parseEndTag() {
		int start = pos;
		pos += 2;
		String name = readName().toLowerCase();
		skipSpace();
		if (pos >= src.length() || src.charAt(pos) != '>')
			throw new ParseException(token("</" + name, start));
		pos++;
		boolean found = false;
		for (Node n : open)
			found |= name.equals(tagNameOf(n));
		if (!found)
			throw new ParseException(token("</" + name + ">", start));
		Node tag;
		while (!name.equals(tagNameOf(tag = open.pop())))
			closeWithoutBody(tag);
		if (tag instanceof TagNode)
			((TagNode) tag).hasBody = true;
		tag.setEndToken(token("</" + name + ">", start));
		tag.jjtClose();
		if (name.equals("cfoutput"))
			outputDepth--;
	}

	private static String tagNameOf(Node n) {
		return n instanceof TagNode ? ((TagNode) n).tagName.image : n instanceof ASTcftry ? "cftry" : n instanceof ASTcffinally ? "cffinally" : null;
	}

	/** A tag that no end tag closed has no body: what followed it is its parent's. */
	private void closeWithoutBody(Node n) {
		if (!(n instanceof ASTcftag) || n instanceof ASTfunctionDefinition || ((TagNode) n).tagName.image.equals("cfoutput"))
			throw new ParseException(n.getStartToken());
		n.hoistChildren();
	}

	/** An expression between "#" signs; pos is at the first "#". */
	private Node parseHash() {
		int end = src.indexOf('#', pos + 1);
		if (end < 0)
			throw new ParseException(token("#", pos));
		Node e = parseExpression(src.substring(pos + 1, end), pos + 1);
		pos = end + 1;
		return e;
	}

	/**
	 * Text with #expressions# in it ("##" is "#"; in a quoted string literal a doubled quote is one): a literal
	 * when it has no expression, the expression's own value when it is one expression alone, else a string
	 * joining its parts.
	 */
	ExprNode parseString(String s, int start, boolean literal) {
		ASTstring str = new ASTstring(0);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '#' && i + 1 < s.length() && s.charAt(i + 1) == '#') {
				text.append('#');
				i++;
			} else if (c == '#') {
				int end = s.indexOf('#', i + 1);
				if (end < 0)
					throw new ParseException(token(s.substring(i), start + i));
				if (text.length() > 0)
					add(str, new ASTliteral(text.toString(), null));
				text.setLength(0);
				add(str, parseExpression(s.substring(i + 1, end), start + i + 1));
				i = end;
			} else if (literal && (c == '"' || c == '\'') && i + 1 < s.length() && s.charAt(i + 1) == c) {
				text.append(c);
				i++;
			} else {
				text.append(c);
			}
		}
		if (str.jjtGetNumChildren() == 0)
			return new ASTliteral(text.toString(), null);
		if (text.length() > 0)
			add(str, new ASTliteral(text.toString(), null));
		if (str.jjtGetNumChildren() == 1 && str.jjtGetChild(0) instanceof ExprNode)
			return (ExprNode) str.jjtGetChild(0);
		return str;
	}

	/** An expression, as CFScriptParser reads it. */
	protected Node parseExpression(String e, int start) {
		return new CFScriptParser(this, e, start).parseExpression();
	}

	private String readName() {
		int start = pos;
		while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || "_-:.".indexOf(src.charAt(pos)) >= 0))
			pos++;
		return src.substring(start, pos);
	}

	private void skipSpace() {
		while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
			pos++;
	}

	/** An attribute value: quoted (the quotes dropped, a doubled quote kept as one) or up to space or tag end. */
	private String readValue() {
		if (pos < src.length() && (src.charAt(pos) == '"' || src.charAt(pos) == '\'')) {
			char q = src.charAt(pos);
			int start = ++pos;
			while (pos < src.length() && (src.charAt(pos) != q || src.startsWith("" + q + q, pos)))
				pos += src.charAt(pos) == q ? 2 : 1;
			if (pos >= src.length())
				throw new ParseException(token(src.substring(start - 1), start - 1));
			return src.substring(start, pos++).replace("" + q + q, "" + q);
		}
		int start = pos;
		while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)) && src.charAt(pos) != '>'
				&& !src.startsWith("/>", pos))
			pos++;
		return src.substring(start, pos);
	}

	/** The rest of a tag up to its ">", outside quoted strings; pos ends after the ">". */
	private String readValueUntilTagEnd() {
		int start = pos;
		char q = 0;
		for (; pos < src.length(); pos++) {
			char c = src.charAt(pos);
			if (q != 0) {
				if (c == q)
					q = 0;
			} else if (c == '"' || c == '\'') {
				q = c;
			} else if (c == '>') {
				return src.substring(start, pos++);
			}
		}
		throw new ParseException(token(src.substring(start), start));
	}

	Token token(String image, int at) {
		Token t = new Token();
		t.image = image;
		t.beginLine = 1;
		int lineStart = 0;
		for (int i = 0; i < at && i < src.length(); i++)
			if (src.charAt(i) == '\n') {
				t.beginLine++;
				lineStart = i + 1;
			}
		t.beginColumn = at - lineStart + 1;
		return t;
	}
}
