package coldfusion.server.felix;

/**
 * Which optional modules are installed: the settings coldfusion.module.administrator and
 * coldfusion.module.adminapi (default false; this server ships neither module).
 */
public class FelixUtil {
	public static boolean isAdministratorInstalled() {
		return Boolean.getBoolean("coldfusion.module.administrator");
	}

	public static boolean isAdminapiInstalled() {
		return Boolean.getBoolean("coldfusion.module.adminapi");
	}
}
