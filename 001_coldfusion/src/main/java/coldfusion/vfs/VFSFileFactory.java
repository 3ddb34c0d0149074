package coldfusion.vfs;

import coldfusion.util.RuntimeWrapper;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files by the paths pages give: a URI whose scheme a commons-vfs2 provider serves (ram://, file://, ...) is a
 * VFile, any other path a local java.io.File.
 */
public class VFSFileFactory {
	private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]+)://");

	/** Whether the path is a URI of a virtual file system. */
	public static boolean checkIfVFile(String path) {
		Matcher m = SCHEME.matcher(path);
		return m.find() && getManager().hasProvider(m.group(1).toLowerCase());
	}

	public static File getFileObject(String path) {
		if (!checkIfVFile(path))
			return new File(path);
		try {
			return new VFile(getManager().resolveFile(path));
		} catch (FileSystemException e) {
			throw new RuntimeWrapper(e);
		}
	}

	/** The one file system manager of the server: ram:// files live as long as the server does. */
	public static FileSystemManager getManager() {
		try {
			return VFS.getManager();
		} catch (FileSystemException e) {
			throw new RuntimeWrapper(e);
		}
	}
}
