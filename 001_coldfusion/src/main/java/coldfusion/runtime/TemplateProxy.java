package coldfusion.runtime;

/** An instance of a component: its this scope, with the component's page (its code, path and variables). */
public class TemplateProxy extends Struct {
	private static final long serialVersionUID = 1L;
	public CFPage page;
	/** The component's dotted name. */
	public String fullName;
	/** The component's metadata: name, path, properties and functions. */
	public Struct metadata = new Struct();
	private long proxyCreationTime;

	public TemplateProxy(CFPage page, String fullName) {
		this.page = page;
		this.fullName = fullName;
	}

	public void setProxyCreationTime(long time) {
		proxyCreationTime = time;
	}

	public long getProxyCreationTime() {
		return proxyCreationTime;
	}
}
