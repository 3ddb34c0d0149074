/*
 * Parses a WDDX packet into runtime values: a Struct, an Array, a String, a Double, a Boolean, a
 * Date, a byte[] or null. deserialize builds a DOM, checks that the root is wddxPacket with a data
 * child, and passes the first element under data to read. read switches on the tag name and
 * recurses into struct and array children. child locates elements, by name or as the first element
 * of any name. A wrong root or an unknown tag raises WddxPacketException carrying that tag name.
 */
package coldfusion.wddx;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a WDDX 1.0 packet: struct gives a Struct, array an Array, string a String, number a Double, boolean a
 * Boolean, dateTime a Date, binary a byte[] and null null.
 */
public class WddxDeserializer {
	/**
	 * Single-letter fields accept one or more digits, the three-digit fraction is optional, and
	 * XXX requires an offset such as Z or +01:00, so a value without an offset fails to parse.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("y-M-d'T'H:m:s[.SSS]XXX");

	public Object deserialize(InputSource source) throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With this feature on, parse throws SAXException on any document type declaration, so no
		// entities declared in the packet are expanded.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element packet = dbf.newDocumentBuilder().parse(source).getDocumentElement();
		Element data = child(packet, "data");
		if (!packet.getTagName().equals("wddxPacket") || data == null)
			throw new WddxPacketException(packet.getTagName());
		// Only the first element under data is read and any later siblings are ignored; an empty
		// data element yields null through read(null).
		return read(child(data, null));
	}

	/**
	 * A null element comes from a data element or var with no element child, and yields null.
	 */
	private static Object read(Element e) {
		if (e == null)
			return null;
		switch (e.getTagName()) {
		case "struct":
			Struct s = new Struct();
			// Every child element is treated as a var: its name attribute becomes the key and its
			// first child element the value. Text such as whitespace between vars is skipped.
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					s.put(((Element) n).getAttribute("name"), read(child((Element) n, null)));
			return s;
		case "array":
			Array a = new Array();
			// Items are added in document order; the length attribute is not read.
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					a.add(read((Element) n));
			return a;
		case "number":
			// Surrounding whitespace is trimmed first; non-numeric text raises
			// NumberFormatException rather than WddxPacketException.
			return Double.valueOf(e.getTextContent().trim());
		case "boolean":
			// Boolean.valueOf gives true only for "true" in any case, so a missing or other
			// attribute value gives false.
			return Boolean.valueOf(e.getAttribute("value"));
		case "dateTime":
			return Date.from(OffsetDateTime.parse(e.getTextContent().trim(), DATE).toInstant());
		case "binary":
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet, so wrapped text decodes; the length attribute is not checked.
			return Base64.getMimeDecoder().decode(e.getTextContent().trim());
		case "null":
			return null;
		case "string":
			StringBuilder sb = new StringBuilder();
			// Text nodes are appended as they are, and each child element is replaced by the
			// character its hex code attribute names, e.g. code='0A' gives '\n'.
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				sb.append(n instanceof Element ? String.valueOf((char) Integer.parseInt(((Element) n).getAttribute("code"), 16)) : n.getNodeValue());
			return sb.toString();
		default:
			throw new WddxPacketException(e.getTagName());
		}
	}

	/** The first child element of the given name (any name when null). */
	private static Element child(Element e, String name) {
		// Returns null when no child element matches, which read then turns into a null value.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name)))
				return (Element) n;
		return null;
	}

	/** A packet that is not WDDX, or holds an element WDDX does not define here. */
	public static class WddxPacketException extends coldfusion.runtime.ApplicationException {
		private static final long serialVersionUID = 1L;
		public String element;

		public WddxPacketException(String element) {
			this.element = element;
		}
	}
}
