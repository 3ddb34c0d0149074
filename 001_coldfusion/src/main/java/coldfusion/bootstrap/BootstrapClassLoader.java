package coldfusion.bootstrap;

/** The class loader the server's own classes come from. */
public class BootstrapClassLoader {
	private BootstrapClassLoader() {
	}

	public static ClassLoader instance() {
		return BootstrapClassLoader.class.getClassLoader();
	}
}
