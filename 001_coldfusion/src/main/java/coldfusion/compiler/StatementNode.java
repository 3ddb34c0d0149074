package coldfusion.compiler;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A statement: a node that does something. The root of a template is a plain statement node. Its named parts
 * (LVAL, RVAL, CATCH1, FINALLY, ...) are kept in the order they were first set.
 */
public class StatementNode extends Node {
	private final Map<String, Node> namedAttributes = new LinkedHashMap<>();

	public StatementNode(int id) {
		super(id);
	}

	public Node getNamedAttribute(String name) {
		return namedAttributes.get(name);
	}

	public void setNamedAttribute(String name, Node value) {
		namedAttributes.put(name, value);
	}

	public Enumeration getAttrNames() {
		return Collections.enumeration(namedAttributes.keySet());
	}
}
