package coldfusion.vfs;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

import java.io.File;

/**
 * A file of a virtual file system (commons-vfs2) seen as a java.io.File: its path is the file's URI, and the
 * File queries are answered by its FileObject (false or 0 where the file system fails).
 */
public class VFile extends File {
	private static final long serialVersionUID = 1L;
	private final transient FileObject fileObject;

	public VFile(FileObject fileObject) {
		super(fileObject.getName().getURI());
		this.fileObject = fileObject;
	}

	public FileObject getFileObject() {
		return fileObject;
	}

	public String getPath() {
		return fileObject.getName().getURI();
	}

	public String getAbsolutePath() {
		return getPath();
	}

	public String toString() {
		return getPath();
	}

	public boolean isAbsolute() {
		return true;
	}

	public String getName() {
		return fileObject.getName().getBaseName();
	}

	public String getParent() {
		File parent = getParentFile();
		return parent == null ? null : parent.getPath();
	}

	public File getParentFile() {
		FileObject parent = ask(fileObject::getParent, null);
		return parent == null ? null : new VFile(parent);
	}

	public boolean exists() {
		return ask(fileObject::exists, false);
	}

	public boolean isDirectory() {
		return ask(fileObject::isFolder, false);
	}

	public boolean isFile() {
		return ask(fileObject::isFile, false);
	}

	public boolean isHidden() {
		return ask(fileObject::isHidden, false);
	}

	public boolean canRead() {
		return ask(fileObject::isReadable, false);
	}

	public boolean canWrite() {
		return ask(fileObject::isWriteable, false);
	}

	public long length() {
		return ask(() -> fileObject.isFile() ? fileObject.getContent().getSize() : 0L, 0L);
	}

	public long lastModified() {
		return ask(() -> fileObject.exists() ? fileObject.getContent().getLastModifiedTime() : 0L, 0L);
	}

	/** The folder's children, or null when this is no folder. */
	public File[] listFiles() {
		FileObject[] children = ask(() -> fileObject.isFolder() ? fileObject.getChildren() : null, null);
		if (children == null)
			return null;
		File[] files = new File[children.length];
		for (int i = 0; i < children.length; i++)
			files[i] = new VFile(children[i]);
		return files;
	}

	private interface Query<T> {
		T get() throws FileSystemException;
	}

	/** The query's answer, or the given one where the file system fails. */
	private static <T> T ask(Query<T> query, T failed) {
		try {
			return query.get();
		} catch (FileSystemException e) {
			return failed;
		}
	}
}
