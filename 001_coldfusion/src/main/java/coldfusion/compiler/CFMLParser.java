package coldfusion.compiler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the template compiler's generated parser: a small hand-written parser that builds the parse tree
 * which CFMLInterpreter runs. It knows template text, comments, tags with their attributes (a tag has a body when
 * an end tag closes it), #expressions# in cfoutput bodies and in attribute values ("##" is a "#"), and cfset.
 * Expressions are those that parseExpression reads.
 */
public class CFMLParser extends CFMLParserBase {
	private final String src;
	private int pos;
	private int outputDepth;
	private final Deque<Node> open = new ArrayDeque<>();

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
		ASTcftag tag = new ASTcftag(0);
		tag.tagName = tagToken;
		tag.parser = this;
		tag.setStartToken(tagToken);
		add(open.peek(), tag);
		if (name.equals("cfset")) {
			parseSet(tag);
			return;
		}
		ASTexprlist attrs = new ASTexprlist(0);
		tag.setAttrList(attrs);
		while (true) {
			skipSpace();
			if (pos >= src.length())
				throw new ParseException(tagToken);
			if (src.startsWith("/>", pos)) {
				pos += 2;
				return;
			}
			if (src.charAt(pos) == '>') {
				pos++;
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
			attrs.add(attr, parseString(value, valueStart, false));
		}
		if (name.equals("cfoutput"))
			outputDepth++;
		open.push(tag);
	}

	/** cfset: a variable name, "=" and an expression, up to the end of the tag. */
	private void parseSet(ASTcftag tag) {
		int start = pos;
		String stmt = readValueUntilTagEnd();
		if (stmt.endsWith("/"))
			stmt = stmt.substring(0, stmt.length() - 1);
		int eq = stmt.indexOf('=');
		if (eq < 0)
			throw new ParseException(token(stmt.trim(), start));
		add(tag, parseExpression(stmt.substring(0, eq), start));
		add(tag, parseExpression(stmt.substring(eq + 1), start + eq + 1));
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
			found |= n instanceof TagNode && ((TagNode) n).tagName.image.equals(name);
		if (!found)
			throw new ParseException(token("</" + name + ">", start));
		TagNode tag;
		while (!(tag = (TagNode) open.pop()).tagName.image.equals(name))
			closeWithoutBody(tag);
		tag.hasBody = true;
		tag.setEndToken(token("</" + name + ">", start));
		if (name.equals("cfoutput"))
			outputDepth--;
	}

	/** A tag that no end tag closed has no body: what followed it is its parent's. */
	private void closeWithoutBody(Node n) {
		TagNode tag = (TagNode) n;
		if (tag.tagName.image.equals("cfoutput"))
			throw new ParseException(tag.tagName);
		tag.hoistChildren();
	}

	/** An expression between "#" signs; pos is at the first "#". */
	private ExprNode parseHash() {
		int end = src.indexOf('#', pos + 1);
		if (end < 0)
			throw new ParseException(token("#", pos));
		ExprNode e = parseExpression(src.substring(pos + 1, end), pos + 1);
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
		if (str.jjtGetNumChildren() == 1)
			return (ExprNode) str.jjtGetChild(0);
		return str;
	}

	/** An expression: a quoted string, a number, or a variable name that may be dotted. */
	protected ExprNode parseExpression(String e, int start) {
		String s = e.trim();
		start += e.indexOf(s);
		if (s.length() >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(s.length() - 1) == s.charAt(0))
			return parseString(s.substring(1, s.length() - 1), start + 1, true);
		if (s.matches("-?[0-9]+(\\.[0-9]+)?"))
			return new ASTliteral(s, null);
		if (s.matches("[A-Za-z_][A-Za-z0-9_]*"))
			return new ASTsimpleVariableReference(s);
		if (s.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+"))
			return new ASTstructureReference(s);
		throw new ParseException(token(s, start));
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

	private Token token(String image, int at) {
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
