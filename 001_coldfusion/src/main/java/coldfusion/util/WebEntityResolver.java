package coldfusion.util;

import java.io.File;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves an XML document's external entities (such as a web.xml DTD) to local files: the public id, the
 * system id or the system id's file name is looked up in the mapping; an entity the mapping does not name is
 * resolved as the parser would.
 */
public class WebEntityResolver implements EntityResolver {
	private final Properties localPaths;

	public WebEntityResolver(Properties localPaths) {
		this.localPaths = localPaths;
	}

	public InputSource resolveEntity(String publicId, String systemId) {
		String path = publicId == null ? null : localPaths.getProperty(publicId);
		if (path == null && systemId != null) {
			path = localPaths.getProperty(systemId);
			if (path == null)
				path = localPaths.getProperty(systemId.substring(systemId.lastIndexOf('/') + 1));
		}
		return path == null ? null : new InputSource(new File(path).toURI().toString());
	}
}
