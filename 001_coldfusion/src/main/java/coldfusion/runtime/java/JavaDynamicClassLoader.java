package coldfusion.runtime.java;

import coldfusion.runtime.AppClassLoaderHelper;

import java.io.File;

/**
 * The class loader of an application's Java settings. Each file put on its class path is checked with the
 * helper's permission check, and a class lookup waits while the helper rebuilds the application's loader.
 */
public class JavaDynamicClassLoader extends DynamicClassLoader {
	private final AppClassLoaderHelper helper;

	/** The helper passes (true, false) for a loader of given paths and (false, false) for the application's; neither flag changes what this loader does. */
	public JavaDynamicClassLoader(ClassLoader parent, boolean forPaths, boolean flag, AppClassLoaderHelper helper) {
		super(parent);
		this.helper = helper;
	}

	@Override
	public void addToClasspath(File file) {
		helper.checkPermission(file);
		super.addToClasspath(file);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Object lock = helper.getLockObject();
		synchronized (lock) {
			while (helper.isRefreshing()) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return super.findClass(name);
	}
}
