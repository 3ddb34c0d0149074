package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/** A node of a template's parse tree. */
public abstract class Node {
	protected int id;
	private Node parent;
	private final List<Node> children = new ArrayList<>();
	private Token startToken;
	private Token endToken;

	protected Node(int id) {
		this.id = id;
	}

	public void jjtSetParent(Node n) {
		parent = n;
	}

	public Node jjtGetParent() {
		return parent;
	}

	/** Puts the child at index i, after the children already there when i is past them. */
	public void jjtAddChild(Node n, int i) {
		if (i < children.size())
			children.set(i, n);
		else
			children.add(n);
	}

	public Node jjtGetChild(int i) {
		return children.get(i);
	}

	public int jjtGetNumChildren() {
		return children.size();
	}

	void jjtClose() {
	}

	/** Moves this node's children into its parent, right after this node. */
	void hoistChildren() {
		int at = parent.children.indexOf(this) + 1;
		for (Node c : children)
			c.parent = parent;
		parent.children.addAll(at, children);
		children.clear();
	}

	public Token getStartToken() {
		return startToken;
	}

	public void setStartToken(Token t) {
		startToken = t;
	}

	public void setEndToken(Token t) {
		endToken = t;
	}

	public Token getEndToken() {
		return endToken;
	}

	public void accept(JJTreeVisitor visitor) throws ParseException {
		walkChildren(visitor);
	}

	public void walkChildren(JJTreeVisitor visitor) throws ParseException {
		for (Node c : children)
			c.accept(visitor);
	}
}
