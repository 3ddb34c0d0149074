package coldfusion.runtime;

import java.io.File;

/** Loads the code of templates; a template's code is reloaded once its file is newer than the code. */
public class TemplateClassLoader {
	/** The time the template file was last modified, in milliseconds; 0 if it does not exist. */
	public static long getLastModifiedTime(String path) {
		return new File(path).lastModified();
	}
}
