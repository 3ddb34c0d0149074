package coldfusion.server;

import java.io.File;

/** Facts about the machine the server runs on. */
public class SystemInfo {
	private SystemInfo() {
	}

	public static boolean isWindows() {
		return File.separatorChar == '\\';
	}
}
