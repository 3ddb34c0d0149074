package coldfusion.runtime.java;

/** A Java object as a page holds it. */
public class JavaProxy {
	private final Object object;

	public JavaProxy(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
