package coldfusion.runtime.java;

import coldfusion.util.RuntimeWrapper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** A class loader whose class path grows by jars and directories; release() closes the files it opened. */
public class DynamicClassLoader extends URLClassLoader {

	public DynamicClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	public void addToClasspath(File file) {
		try {
			addURL(file.toURI().toURL());
		} catch (MalformedURLException e) {
			throw new RuntimeWrapper(e);
		}
	}

	public void release() {
		try {
			close();
		} catch (IOException e) {
			throw new RuntimeWrapper(e);
		}
	}
}
