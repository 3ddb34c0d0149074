/*
 * Checks that `RESTPathUpdate` reads and rewrites the URL pattern of the REST servlet mapping in a
 * `web.xml` file. It reads the pattern, changes it, reads it again and inspects the backup.
 */
package coldfusion.rest.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RESTPathUpdateTest {

	@Test
	void changesThePatternAndKeepsABackup(@TempDir Path dir) throws Exception {
		Path webXml = dir.resolve("web.xml");
		// The bundled `WEB-INF/web.xml` is copied into a temporary directory, so the rewrite never
		// touches the resource itself.
		try (InputStream in = getClass().getResourceAsStream("/WEB-INF/web.xml")) {
			Files.copy(in, webXml);
		}
		assertEquals("rest", RESTPathUpdate.getRESTURLPattern(webXml.toString()));
		RESTPathUpdate.updateWebXml(webXml.toString(), "api", false);
		assertEquals("api", RESTPathUpdate.getRESTURLPattern(webXml.toString()));
		assertTrue(Files.readString(webXml).contains("<url-pattern>/api/*</url-pattern>"));
		assertTrue(Files.readString(dir.resolve("web.xml.bak")).contains("<url-pattern>/rest/*</url-pattern>"));
	}

	@Test
	void readsAVersion23WebXmlWithTheLocalDtdAndLeavesOtherServletsAlone(@TempDir Path dir) throws Exception {
		// The DOCTYPE names a remote DTD, and a copy is placed beside the file, as the test
		// expects it to be read from there.
		Files.writeString(dir.resolve("web-app_2_3.dtd"), "<!ELEMENT web-app ANY>");
		Path webXml = dir.resolve("web.xml");
		Files.writeString(webXml, "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
				+ "\"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app><servlet-mapping id=\"coldfusion_mapping_rest\">"
				+ "<servlet-name>Other</servlet-name><url-pattern>/api/*</url-pattern></servlet-mapping></web-app>");
		assertEquals("api", RESTPathUpdate.getRESTURLPattern(webXml.toString()));
		// The mapping with the REST id points at servlet "Other", and the test expects it left at
		// "api" with no backup written.
		RESTPathUpdate.updateWebXml(webXml.toString(), "/v2/", false);
		assertEquals("api", RESTPathUpdate.getRESTURLPattern(webXml.toString()));
		assertTrue(Files.notExists(dir.resolve("web.xml.bak")));
	}
}
