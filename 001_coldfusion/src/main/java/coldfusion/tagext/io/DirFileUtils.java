package coldfusion.tagext.io;

import java.io.File;

/** File details of directory listings. */
public class DirFileUtils {

	/** The file's attribute letters: R when it is read-only, H when it is hidden; "" for neither. */
	public static String getFileAttribString(File f) {
		return (f.canWrite() ? "" : "R") + (f.isHidden() ? "H" : "");
	}
}
