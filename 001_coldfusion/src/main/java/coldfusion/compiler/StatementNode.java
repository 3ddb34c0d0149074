package coldfusion.compiler;

/** A statement: a node that does something. The root of a template is a plain statement node. */
public class StatementNode extends Node {
	public StatementNode(int id) {
		super(id);
	}
}
