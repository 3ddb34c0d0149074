package coldfusion.compiler;

import java.util.Enumeration;

/** A node whose parts are held under names (LVAL, RVAL, CATCH1, FINALLY, ...). */
public interface NamedAttributeNode {
	Node getNamedAttribute(String name);

	void setNamedAttribute(String name, Node value);

	Enumeration getAttrNames();
}
