package coldfusion.test;

import coldfusion.Main;

import org.apache.catalina.startup.Tomcat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test support: the server started on a free port over a temporary web root. Write pages with page(), fetch them
 * with get() or request(); close() stops the server. shared() is one server for all the tests of a run.
 */
public final class TestServer implements AutoCloseable {
	private static TestServer shared;
	public final Path root;
	private final Tomcat tomcat;
	public final int port;

	public static synchronized TestServer shared() {
		if (shared == null) {
			try {
				shared = new TestServer();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return shared;
	}

	public TestServer() throws Exception {
		root = Files.createTempDirectory("webroot");
		tomcat = Main.start(0, root.toString());
		port = tomcat.getConnector().getLocalPort();
	}

	/** Writes a page (or any file) under the web root; the path may have folders. */
	public TestServer page(String path, String content) throws IOException {
		Path p = root.resolve(path);
		Files.createDirectories(p.getParent());
		Files.writeString(p, content);
		return this;
	}

	public Response get(String path) throws IOException {
		return request("GET", path, "127.0.0.1", null);
	}

	/**
	 * Sends one HTTP/1.0 request from the given local address (any 127.x.y.z works on loopback); body may be
	 * null, else it is sent as a form post body.
	 */
	public Response request(String method, String path, String from, String body) throws IOException {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
			s.connect(new InetSocketAddress("127.0.0.1", port), 10000);
			s.setSoTimeout(30000);
			StringBuilder req = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n");
			byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			if (body != null)
				req.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + b.length + "\r\n");
			OutputStream out = s.getOutputStream();
			out.write(req.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(b);
			out.flush();
			return new Response(s.getInputStream());
		}
	}

	public void close() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** A response: status, headers (names without regard to case) and body. */
	public static final class Response {
		public final int status;
		public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public final String body;

		Response(InputStream in) throws IOException {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			in.transferTo(all);
			String text = all.toString(StandardCharsets.UTF_8);
			int end = text.indexOf("\r\n\r\n");
			String[] lines = text.substring(0, end).split("\r\n");
			status = Integer.parseInt(lines[0].split(" ")[1]);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
			body = text.substring(end + 4);
		}
	}
}
