package coldfusion.rest.core;

import java.io.File;

/** A REST application: its name and the folder its components are in. */
public class AppNameRootPair {
	public final String appName;
	public final File root;

	public AppNameRootPair(String appName, File root) {
		this.appName = appName;
		this.root = root;
	}
}
