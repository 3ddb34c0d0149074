package coldfusion.tagext.io;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.ExtensionFilter;
import coldfusion.util.RuntimeWrapper;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * File and directory operations of the file tags. A path is a local file or a virtual-file URI (see
 * VFSFileFactory); a filter is a wildcard pattern for file names, several joined with "|", or a page's function
 * that is given a path and tells whether to take it.
 */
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
			toFileObject(dir).createFolder();
		} catch (FileSystemException e) {
			throw new RuntimeWrapper(e);
		}
	}

	/** Creates a copy's destination directory if it is missing. */
	public static void createDestination(String dir) {
		createDirectory(dir);
	}

	/**
	 * The files and directories in a directory (with recurse, in its subdirectories too) whose names pass the
	 * filter, ordered by sort: a list of columns (name, size, type, datelastmodified, directory), each with asc
	 * (the default) or desc.
	 */
	public static File[] listFiles(String dir, boolean recurse, Object filter, String sort) {
		File directory = VFSFileFactory.getFileObject(dir);
		if (!directory.isDirectory())
			throw new InvalidDirectoryException(dir);
		List<File> files = new ArrayList<>();
		collect(directory, recurse, fileFilter(filter), files);
		if (sort != null && !sort.trim().isEmpty())
			files.sort(comparator(sort));
		return files.toArray(new File[0]);
	}

	private static void collect(File dir, boolean recurse, FileFilter filter, List<File> files) {
		for (File f : dir.listFiles()) {
			if (filter == null || filter.accept(f))
				files.add(f);
			if (recurse && f.isDirectory())
				collect(f, true, filter, files);
		}
	}

	private static FileFilter fileFilter(Object filter) {
		if (filter instanceof UDFMethod)
			return f -> Cast._boolean(call((UDFMethod) filter, f.getPath()));
		String patterns = filter == null ? "" : Cast._String(filter).trim();
		if (patterns.isEmpty())
			return null;
		List<FileFilter> any = new ArrayList<>();
		for (String pattern : patterns.split("\\|"))
			any.add(new ExtensionFilter(pattern.trim()));
		return f -> any.stream().anyMatch(x -> x.accept(f));
	}

	/** Calls a page's function with one argument, as a call in the page does. */
	private static Object call(UDFMethod function, Object arg) {
		ArgumentCollection args = new ArgumentCollection();
		args.put("1", arg);
		try {
			return function.call(FusionContext.getCurrent(), null, args);
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeWrapper(t);
		}
	}

	private static Comparator<File> comparator(String sort) {
		Comparator<File> order = null;
		for (String column : sort.split(",")) {
			String[] words = column.trim().split("\\s+");
			Comparator<File> c;
			switch (words[0].toLowerCase()) {
			case "name":
				c = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
				break;
			case "size":
				c = Comparator.comparingLong(File::length);
				break;
			case "type":
				c = Comparator.comparing(f -> f.isDirectory() ? "Dir" : "File");
				break;
			case "datelastmodified":
				c = Comparator.comparingLong(File::lastModified);
				break;
			case "directory":
				c = Comparator.comparing(File::getParent, String.CASE_INSENSITIVE_ORDER);
				break;
			default:
				throw new InvalidSortColumnException(words[0]);
			}
			if (words.length > 1 && words[1].equalsIgnoreCase("desc"))
				c = c.reversed();
			order = order == null ? c : order.thenComparing(c);
		}
		return order;
	}

	/** Sets a local file's permissions from a Unix mode written in octal digits, as 755; -1 leaves them as they are. */
	public static void setUnixModes(String path, int mode) throws IOException {
		if (mode == -1)
			return;
		StringBuilder rwx = new StringBuilder();
		for (char digit : String.format("%03d", mode % 1000).toCharArray())
			for (int bit = 4, i = 0; bit > 0; bit >>= 1, i++)
				rwx.append(((digit - '0') & bit) != 0 ? "rwx".charAt(i) : '-');
		try {
			Files.setPosixFilePermissions(new File(path).toPath(), PosixFilePermissions.fromString(rwx.toString()));
		} catch (UnsupportedOperationException e) {
			throw new IOException(e);
		}
	}

	/** Deletes an empty directory, or with recurse a directory and all it holds. */
	public static void deleteDirectory(String dir, boolean recurse) {
		try {
			FileObject directory = existingDirectory(dir);
			if (recurse)
				directory.deleteAll();
			else if (directory.getChildren().length > 0)
				throw new DirectoryNotEmptyException(dir);
			else
				directory.delete();
		} catch (FileSystemException e) {
			throw new RuntimeWrapper(e);
		}
	}

	/** Renames a directory; a relative new name is taken in the directory's parent. */
	public static void renameDirectory(String dir, String newDir) {
		try {
			FileObject directory = existingDirectory(dir);
			FileObject target = VFSFileFactory.getManager().resolveFile(directory.getParent(), newDir);
			if (target.exists())
				throw new DirectoryExistsException(newDir);
			directory.moveTo(target);
		} catch (FileSystemException e) {
			throw new RuntimeWrapper(e);
		}
	}

	/** Checks that the directory to copy exists. */
	public static void verifyFile(String dir) {
		try {
			existingDirectory(dir);
		} catch (FileSystemException e) {
			throw new RuntimeWrapper(e);
		}
	}

	/** Copies the files of src that pass the filter into dest; with recurse, its subdirectories too. */
	public static void copyDirectory(boolean recurse, Object filter, String dest, String src) {
		FileFilter accept = fileFilter(filter);
		try {
			toFileObject(dest).copyFrom(toFileObject(src), new FileSelector() {
				public boolean includeFile(FileSelectInfo info) throws FileSystemException {
					FileObject f = info.getFile();
					return f.isFolder() ? recurse || info.getDepth() == 0 : accept == null
							|| accept.accept(f.getName().getScheme().equals("file") ? f.getPath().toFile() : new VFile(f));
				}

				public boolean traverseDescendents(FileSelectInfo info) {
					return recurse || info.getDepth() == 0;
				}
			});
		} catch (FileSystemException e) {
			throw new RuntimeWrapper(e);
		}
	}

	private static FileObject existingDirectory(String dir) throws FileSystemException {
		FileObject directory = toFileObject(dir);
		if (!directory.isFolder())
			throw new InvalidDirectoryException(dir);
		return directory;
	}

	private static FileObject toFileObject(String path) throws FileSystemException {
		File f = VFSFileFactory.getFileObject(path);
		return f instanceof VFile ? ((VFile) f).getFileObject() : VFSFileFactory.getManager().toFileObject(f);
	}

	public static class CannotReadDirectoryException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String directory;

		public CannotReadDirectoryException(String directory) {
			this.directory = directory;
		}
	}

	/** The path names no existing directory. */
	public static class InvalidDirectoryException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String directory;

		public InvalidDirectoryException(String directory) {
			this.directory = directory;
		}
	}

	/** A directory to delete without recurse holds files or directories. */
	public static class DirectoryNotEmptyException extends InvalidDirectoryException {
		private static final long serialVersionUID = 1L;

		public DirectoryNotEmptyException(String directory) {
			super(directory);
		}
	}

	/** The new name of a renamed directory is taken. */
	public static class DirectoryExistsException extends InvalidDirectoryException {
		private static final long serialVersionUID = 1L;

		public DirectoryExistsException(String directory) {
			super(directory);
		}
	}

	/** A sort column that a listing has not. */
	public static class InvalidSortColumnException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String column;

		public InvalidSortColumnException(String column) {
			this.column = column;
		}
	}
}
