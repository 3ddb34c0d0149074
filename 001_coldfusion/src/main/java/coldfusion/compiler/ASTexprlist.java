package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A tag's attribute list: names and their value expressions, in the order given. */
public class ASTexprlist extends ExprNode {
	private final List<String> names = new ArrayList<>();

	public ASTexprlist(int id) {
		super(id);
	}

	void add(String name, ExprNode value) {
		names.add(name);
		value.jjtSetParent(this);
		jjtAddChild(value, names.size() - 1);
	}

	public List<String> getNames() {
		return names;
	}

	/** The value of the named attribute, the name found without regard to case. */
	public ExprNode get(String name) {
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(name))
				return (ExprNode) jjtGetChild(i);
		return null;
	}

	public void populateMap(Map map) {
		for (int i = 0; i < names.size(); i++)
			map.put(names.get(i), jjtGetChild(i));
	}
}
