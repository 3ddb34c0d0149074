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

	/** The value of the named attribute, the name found without regard to case; null if it is not given. */
	public ExprNode getAttrNode(String name) {
		return attrList == null ? null : attrList.get(name);
	}

	public String getCalledName() {
		return calledName != null ? calledName : tagName.image;
	}
}
