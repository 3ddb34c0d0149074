package coldfusion.server.felix;

import coldfusion.runtime.ApplicationException;

/**
 * Which optional modules are installed: the settings coldfusion.module.administrator and
 * coldfusion.module.adminapi (default false; this server ships neither module), and coldfusion.module.ajax
 * (default true: the AJAX form controls ship with the server).
 */
public class FelixUtil {
	/** Throws when the AJAX module is off. */
	public static void checkAjaxEnabled() {
		if (!Boolean.parseBoolean(System.getProperty("coldfusion.module.ajax", "true")))
			throw new ModuleNotInstalledException("ajax");
	}

	/** A tag needs a module that is not installed. */
	public static class ModuleNotInstalledException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String module;

		public ModuleNotInstalledException(String module) {
			this.module = module;
		}
	}

	public static boolean isAdministratorInstalled() {
		return Boolean.getBoolean("coldfusion.module.administrator");
	}

	public static boolean isAdminapiInstalled() {
		return Boolean.getBoolean("coldfusion.module.adminapi");
	}
}
