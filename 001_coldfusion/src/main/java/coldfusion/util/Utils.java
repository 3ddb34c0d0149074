package coldfusion.util;

import coldfusion.vfs.VFSFileFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/** Static helpers of the runtime. */
public class Utils {

	/**
	 * The nonce attribute for an inline script, such as nonce="...", when the response's content security
	 * policy names one; pages here get no such policy, so it is empty.
	 */
	public static String getCSPNonceString() {
		return "";
	}

	/** The request's path inside the web application: the servlet path and the path info after it. */
	public static String getServletPath(HttpServletRequest req) {
		return req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
	}

	/** The path with %-escapes decoded, backslashes as slashes, and "." and ".." segments resolved. */
	public static String canonicalizeURI(String uri) {
		String path = URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8).replace('\\', '/');
		Deque<String> segments = new ArrayDeque<>();
		for (String s : path.split("/")) {
			if (s.equals(".."))
				segments.pollLast();
			else if (!s.equals("."))
				segments.addLast(s);
		}
		return String.join("/", segments) + (path.endsWith("/") ? "/" : "");
	}

	public static String getFileFullPath(String path, PageContext pc) {
		return getFileFullPath(path, pc, true);
	}

	/**
	 * The full path of a file a page names: an absolute path stays as it is, and so does a virtual-file URI when
	 * vfs is true; any other path is taken from the folder of the page that runs.
	 */
	public static String getFileFullPath(String path, PageContext pc, boolean vfs) {
		if (new File(path).isAbsolute() || vfs && VFSFileFactory.checkIfVFile(path))
			return path;
		String page = pc.getServletContext().getRealPath(((HttpServletRequest) pc.getRequest()).getServletPath());
		return new File(new File(page).getParentFile(), path).getPath();
	}

	/** The file of the path with "." and ".." steps and links resolved. */
	public static File getCanonicalFile(String path) throws IOException {
		return new File(path).getCanonicalFile();
	}
}
