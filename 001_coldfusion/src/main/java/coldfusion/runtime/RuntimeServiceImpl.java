package coldfusion.runtime;

import coldfusion.server.RuntimeService;

import java.io.File;

/** The runtime service; its settings are system properties with defaults. */
public class RuntimeServiceImpl implements RuntimeService {

	/** Setting "coldfusion.tempCacheDirectory", by default the "cfcache" directory under the JVM's temp directory. */
	public String getTempCacheDirectory() {
		return System.getProperty("coldfusion.tempCacheDirectory",
				new File(System.getProperty("java.io.tmpdir"), "cfcache").getPath());
	}

	/** Setting "coldfusion.rootDir", by default the directory the server was started in. */
	public String getRootDir() {
		return System.getProperty("coldfusion.rootDir", System.getProperty("user.dir"));
	}

	/** Setting "coldfusion.trustedCache", false by default. */
	public boolean isTrustedCache() {
		return Boolean.getBoolean("coldfusion.trustedCache");
	}

	/** Setting "coldfusion.restDiscovery", false by default. */
	public boolean isAllowRestDiscovery() {
		return Boolean.getBoolean("coldfusion.restDiscovery");
	}

	/** Setting "coldfusion.defaultCharset": the charset of responses that name none, UTF-8 by default. */
	public static String getDefaultCharset() {
		return System.getProperty("coldfusion.defaultCharset", "UTF-8");
	}
}
