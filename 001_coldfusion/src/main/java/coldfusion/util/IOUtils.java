package coldfusion.util;

import java.io.File;

/** File helpers of the runtime. */
public class IOUtils {

	public static boolean delete(File file) {
		return file.delete();
	}
}
