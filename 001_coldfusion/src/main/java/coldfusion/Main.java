package coldfusion;

import coldfusion.sql.DataSourceSettings;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Starts the server: embedded Tomcat with the web application of WEB-INF/web.xml over a web root.
 * Settings: coldfusion.port (default 8500) and coldfusion.webroot (default "webroot").
 */
public final class Main {
	private Main() {
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(Integer.getInteger("coldfusion.port", 8500), System.getProperty("coldfusion.webroot", "webroot"));
		System.out.println("Serving " + System.getProperty("coldfusion.webroot", "webroot") + " on port "
				+ tomcat.getConnector().getLocalPort());
		tomcat.getServer().await();
	}

	/** Starts the server on the port (0 takes a free one) and returns it started. */
	public static Tomcat start(int port, String webRoot) throws Exception {
		Path base = Files.createTempDirectory("coldfusion-tomcat");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context ctx = tomcat.addWebapp("", new File(webRoot).getAbsolutePath());
		ctx.setAltDDName(webXml(base));
		ctx.setParentClassLoader(Main.class.getClassLoader());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		DataSourceSettings.load();
		tomcat.start();
		return tomcat;
	}

	/** The path of the application's web.xml, copied out of the class path when it is in a jar. */
	private static String webXml(Path base) throws IOException {
		URL url = Main.class.getResource("/WEB-INF/web.xml");
		if ("file".equals(url.getProtocol()))
			return new File(url.getPath()).getAbsolutePath();
		Path copy = base.resolve("web.xml");
		try (InputStream in = url.openStream()) {
			Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
		}
		return copy.toString();
	}
}
