package coldfusion.runtime;

/** The local scope of a closure call: names it does not hold are found in the enclosing function's scope. */
public class ClosureLocalScope extends LocalScope {
	private static final long serialVersionUID = 1L;
	private final LocalScope enclosing;

	public ClosureLocalScope(LocalScope enclosing) {
		this.enclosing = enclosing;
	}

	public Object find(String name) {
		java.util.Map h = holder(name);
		return h == null ? null : h.get(name);
	}

	public java.util.Map holder(String name) {
		java.util.Map h = super.holder(name);
		return h != null ? h : enclosing.holder(name);
	}
}
