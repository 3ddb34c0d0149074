package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RuntimeWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File and directory operations of the file tags. */
public class FileUtils {

	/** Copies a file into a directory under its own name, keeping its modification time; an older copy is replaced. */
	public static void copy(String srcFile, String destDir) {
		File src = new File(srcFile);
		try {
			Files.copy(src.toPath(), new File(destDir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
		} catch (IOException e) {
			throw new RuntimeWrapper(e);
		}
	}

	/** Creates the directory and any missing parents. */
	public static void createDirectory(String dir) {
		try {
			Files.createDirectories(new File(dir).toPath());
		} catch (IOException e) {
			throw new RuntimeWrapper(e);
		}
	}

	public static class CannotReadDirectoryException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String directory;

		public CannotReadDirectoryException(String directory) {
			this.directory = directory;
		}
	}
}
