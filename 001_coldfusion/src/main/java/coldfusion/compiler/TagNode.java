package coldfusion.compiler;

/** A tag statement: its name, its attributes and, as children, its body. */
public abstract class TagNode extends StatementNode {
	public Token tagName;
	public String calledName;
	ASTexprlist attrList;
	CFMLParser parser;
	/** Whether the tag was closed by an end tag, so that its children are its body. */
	boolean hasBody;

	protected TagNode(int id) {
		super(id);
	}

	void setAttrList(ASTexprlist list) {
		attrList = list;
		list.jjtSetParent(this);
	}

	/** Walks the attribute values, then the body. */
	public void accept(JJTreeVisitor visitor) throws ParseException {
		if (attrList != null)
			attrList.accept(visitor);
		walkChildren(visitor);
	}

	/** The value of the named attribute, the name found without regard to case; null if it is not given. */
	public ExprNode getAttrNode(String name) {
		return attrList == null ? null : attrList.get(name);
	}

	public String getCalledName() {
		return calledName != null ? calledName : tagName.image;
	}

	/**
	 * The value of a constant attribute as one token whose image is the value (unquoted), placed where the value
	 * starts, or at the tag when the value has no position; a value that is not constant throws
	 * NonConstantExpressionException.
	 */
	Token extractToken(ExprNode value, Token tagToken, String attrName) {
		Token t = Token.newToken(0);
		t.image = EvaluateEngine._String(value);
		Token at = value.getStartToken() != null ? value.getStartToken() : tagToken;
		if (at != null) {
			t.beginLine = at.beginLine;
			t.beginColumn = at.beginColumn;
		}
		return t;
	}

	Token extractToken(ExprNode value, String tagName, String attrName) {
		return extractToken(value, this.tagName, attrName);
	}

	/** The translation of the template this tag is in. */
	TranslationContext getTranslationContext() {
		return parser.getTranslationContext();
	}
}
