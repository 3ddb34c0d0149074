/*
 * Each test points the coldfusion.home property at a fresh temporary directory holding
 * runtime/conf/server.xml and clears the property afterwards. SslUtils reads and rewrites that
 * file. The tests check key store generation, HTTPS being switched on at a free port with backups
 * of each earlier version, switching HTTPS off again, and the answers given when keytool fails or
 * the file is absent.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslUtilsTest {
	/**
	 * The HTTPS connector exists only inside an XML comment, so at the start the file has an
	 * active HTTP connector and no HTTPS one.
	 */
	private static final String SERVER_XML = """
			<?xml version="1.0" encoding="UTF-8"?>
			<Server port="-1" shutdown="SHUTDOWN">
			  <Service name="Catalina">
			    <Connector port="8500" protocol="HTTP/1.1" connectionTimeout="20000" />
			    <!-- <Connector port="8443" protocol="org.apache.coyote.http11.Http11NioProtocol" SSLEnabled="true">
			      <SSLHostConfig protocols="TLSv1.2">
			        <Certificate certificateKeystoreFile="old.keystore" certificateKeystorePassword="old" type="RSA" />
			      </SSLHostConfig>
			    </Connector> -->
			    <Engine name="Catalina" defaultHost="localhost"/>
			  </Service>
			</Server>
			""";

	@TempDir
	Path home;
	Path conf;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("coldfusion.home", home.toString());
		conf = Files.createDirectories(home.resolve("runtime/conf"));
		Files.writeString(conf.resolve("server.xml"), SERVER_XML);
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("coldfusion.home");
	}

	@Test
	void switchesHttpsOnWithNewKeyAndOffAgain() throws Exception {
		int taken = 8443;
		while (!com.adobe.coldfusion.entman.ProcessServer.isPortAvailable(taken))
			taken++;
		int port;
		// Holding the first free port from 8443 upward forces SslUtils to choose a higher one for
		// the new HTTPS connector.
		try (ServerSocket busy = new ServerSocket(taken)) {
			// The last argument also switches HTTPS on in server.xml; the & in the password must
			// survive the XML rewrite, as the read-back below checks.
			assertTrue(new SslUtils().generateKeyAndCertificate("CN=localhost", "test.keystore", "s3cret&", true));
			port = new SslUtils().getSslPort();
			assertTrue(port > taken, "port " + port);
		}
		KeyStore ks = KeyStore.getInstance(conf.resolve("test.keystore").toFile(), "s3cret&".toCharArray());
		assertTrue(ks.isKeyEntry(ks.aliases().nextElement()));
		// The first rewrite saves the original file as server.xml.1; the next one saves to
		// server.xml.2.
		assertEquals(SERVER_XML, Files.readString(conf.resolve("server.xml.1")));

		SslUtils on = new SslUtils();
		assertEquals("true", on.getSslHostConfig().get("https"));
		assertEquals("true", on.getSslHostConfig().get("http"));
		assertEquals(conf.resolve("test.keystore").toString().replace('\\', '/'),
				on.getSslHostConfig().get("certificateKeystoreFile"));
		assertEquals("s3cret&", on.getSslHostConfig().get("certificateKeystorePassword"));

		// Passing false then true turns the HTTPS connector off and keeps HTTP on, as the checks
		// on the freshly read file show.
		on.updateServerXml("x.keystore", "pw", "RSA", false, true);
		assertTrue(Files.exists(conf.resolve("server.xml.2")));
		SslUtils off = new SslUtils();
		assertEquals(-1, off.getSslPort());
		assertEquals("false", off.getSslHostConfig().get("https"));
		assertEquals("true", off.getSslHostConfig().get("http"));
	}

	@Test
	void failedKeytoolAndMissingServerXml() throws Exception {
		assertFalse(new SslUtils().generateKeyAndCertificate("not a name", "bad.keystore", "s3cret", false));
		assertEquals(SERVER_XML, Files.readString(conf.resolve("server.xml")));
		// Without server.xml the readers answer with port -1 and https false instead of failing.
		Files.delete(conf.resolve("server.xml"));
		SslUtils none = new SslUtils();
		assertEquals(-1, none.getSslPort());
		assertEquals("false", none.getSslHostConfig().get("https"));
	}
}
