package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/** The cffile tag's errors; cfdirectory shares the one for a mode given for a virtual file. */
public class FileTag {

	/** A Unix mode was given for a virtual-file path, whose file system has none. */
	public static class ModeNotSupportedException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
}
