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
		try {
			FileObject parent = fileObject.getParent();
			return parent == null ? null : new VFile(parent);
		} catch (FileSystemException e) {
			return null;
		}
	}

	public boolean exists() {
		try {
			return fileObject.exists();
		} catch (FileSystemException e) {
			return false;
		}
	}

	public boolean isDirectory() {
		try {
			return fileObject.isFolder();
		} catch (FileSystemException e) {
			return false;
		}
	}

	public boolean isFile() {
		try {
			return fileObject.isFile();
		} catch (FileSystemException e) {
			return false;
		}
	}

	public boolean isHidden() {
		try {
			return fileObject.isHidden();
		} catch (FileSystemException e) {
			return false;
		}
	}

	public boolean canRead() {
		try {
			return fileObject.isReadable();
		} catch (FileSystemException e) {
			return false;
		}
	}

	public boolean canWrite() {
		try {
			return fileObject.isWriteable();
		} catch (FileSystemException e) {
			return false;
		}
	}

	public long length() {
		try {
			return fileObject.isFile() ? fileObject.getContent().getSize() : 0;
		} catch (FileSystemException e) {
			return 0;
		}
	}

	public long lastModified() {
		try {
			return fileObject.exists() ? fileObject.getContent().getLastModifiedTime() : 0;
		} catch (FileSystemException e) {
			return 0;
		}
	}

	/** The folder's children, or null when this is no folder. */
	public File[] listFiles() {
		try {
			if (!fileObject.isFolder())
				return null;
			FileObject[] children = fileObject.getChildren();
			File[] files = new File[children.length];
			for (int i = 0; i < children.length; i++)
				files[i] = new VFile(children[i]);
			return files;
		} catch (FileSystemException e) {
			return null;
		}
	}
}
