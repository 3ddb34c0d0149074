package coldfusion.xml;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import java.io.StringReader;
import java.util.Map;

/** Parses XML text into the language's XML document. */
public class XmlProcessor {

	/**
	 * Parses the text. A document type declaration is refused unless the parser options hold
	 * ALLOWEXTERNALENTITIES true; then external entities are read too. Names keep their case as written;
	 * caseSensitive matters only to lookups of elements by name.
	 */
	public static XmlNodeList parse(String text, boolean caseSensitive, Map parserOptions) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			if (!allowExternalEntities(parserOptions)) {
				f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
			return new XmlNodeList(doc);
		} catch (Exception e) {
			throw new XmlProcessException(e);
		}
	}

	private static boolean allowExternalEntities(Map options) {
		if (options != null)
			for (Object key : options.keySet())
				if ("ALLOWEXTERNALENTITIES".equalsIgnoreCase(String.valueOf(key)))
					return Cast._boolean(options.get(key));
		return false;
	}

	/** The text is no well-formed XML, or the parser refused it. */
	public static class XmlProcessException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public XmlProcessException(Throwable cause) {
			super(cause);
		}
	}
}
