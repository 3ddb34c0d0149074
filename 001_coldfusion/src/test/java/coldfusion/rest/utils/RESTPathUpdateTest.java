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
		try (InputStream in = getClass().getResourceAsStream("/WEB-INF/web.xml")) {
			Files.copy(in, webXml);
		}
		assertEquals("rest", RESTPathUpdate.getRESTURLPattern(webXml.toString()));
		RESTPathUpdate.updateWebXml(webXml.toString(), "api", false);
		assertEquals("api", RESTPathUpdate.getRESTURLPattern(webXml.toString()));
		assertTrue(Files.readString(webXml).contains("<url-pattern>/api/*</url-pattern>"));
		assertTrue(Files.readString(dir.resolve("web.xml.bak")).contains("<url-pattern>/rest/*</url-pattern>"));
	}
}
