package coldfusion.runtime;

/** The local scope of one function call; it also holds the call's arguments scope. */
public class LocalScope extends Struct {
	private static final long serialVersionUID = 1L;
	public ArgumentCollection arguments = new ArgumentCollection();

	/** An unqualified name: the local variable, else the argument; null if neither is set. */
	public Object find(String name) {
		return containsKey(name) ? get(name) : arguments.get(name);
	}

	/** The scope, local or arguments, that holds the name, or null. */
	public java.util.Map holder(String name) {
		return containsKey(name) ? this : arguments.containsKey(name) ? arguments : null;
	}
}
