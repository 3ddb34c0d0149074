/*
 * Converts the language's values to a small XML form and back again. serializeXML uses a custom
 * serializer when one is requested and it handles XML; otherwise write walks the value recursively
 * and appends everything to one buffer. deserializeXML likewise tries the custom reader first;
 * otherwise it parses the text, and read rebuilds values from the tag names. The helpers children
 * and only pick out element children and ignore text between tags.
 */
package coldfusion.runtime;

import coldfusion.runtime.provider.SerializerProxyWrapper;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.sql.QueryTable;

import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The XML form of the language's values: &lt;struct&gt; of &lt;field name="..."&gt;, &lt;array&gt; of &lt;item&gt;,
 * &lt;string&gt;, &lt;number&gt;, &lt;boolean&gt; and &lt;null/&gt;. A query is the struct of its COLUMNS and DATA rows, as
 * in its JSON form.
 */
public class XMLizerUtils {

	public static String serializeXML(Object value, boolean useCustomSerializer) {
		SerializerProxyWrapper custom = useCustomSerializer ? JSONUtils.getSerializerProxy() : null;
		if (custom != null && custom.canSerialize("XML"))
			return custom.serialize(value, "XML");
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	private static void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("<null/>");
		} else if (value instanceof QueryTable) {
			// A query is turned into its JSON node and back into plain maps and lists, so it is
			// written by the struct and array branches.
			write(JSONUtils.fromNode(JSONUtils.toNode(value)), sb);
		} else if (value instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append("<field name=\"").append(escape(String.valueOf(e.getKey()))).append("\">");
				write(e.getValue(), sb);
				sb.append("</field>");
			}
			sb.append("</struct>");
		} else if (value instanceof Collection || value instanceof Object[]) {
			sb.append("<array>");
			// An Object[] is wrapped as a list so both sequence kinds share one loop; an array of
			// primitives is neither and falls through to the string branch.
			for (Object item : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value) {
				sb.append("<item>");
				write(item, sb);
				sb.append("</item>");
			}
			sb.append("</array>");
		} else {
			// Any value that is not a Number or Boolean, including dates, is written as a string
			// through toString.
			String tag = value instanceof Number ? "number" : value instanceof Boolean ? "boolean" : "string";
			sb.append('<').append(tag).append('>').append(escape(value.toString())).append("</").append(tag).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Reads the XML form back; structs come back as Struct, arrays as Array. */
	public static Object deserializeXML(Class<?> type, String xml, boolean useCustomSerializer) throws SerializationException {
		SerializerProxyWrapper custom = useCustomSerializer ? JSONUtils.getSerializerProxy() : null;
		if (custom != null && custom.canDeSerialize("XML"))
			return custom.deserialize(xml, "XML", type);
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Secure processing is on and a DOCTYPE makes parsing fail, so no entity declarations
			// are read.
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return read(f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
		} catch (Exception e) {
			// Parse errors and the IllegalArgumentException from read or only all reach the caller
			// as a SerializationException that carries the input text.
			throw new SerializationException(xml, e);
		}
	}

	private static Object read(Element e) {
		switch (e.getTagName()) {
		case "null":
			return null;
		case "struct":
			Struct s = new Struct();
			// Fields go into a case-insensitive Struct, so a later field whose name differs only
			// in case overwrites an earlier one.
			for (Element field : children(e))
				s.put(field.getAttribute("name"), read(only(field)));
			return s;
		case "array":
			Array a = new Array();
			for (Element item : children(e))
				a.add(read(only(item)));
			return a;
		case "number":
			String n = e.getTextContent();
			try {
				long l = Long.parseLong(n);
				// "42" comes back as Integer; "5000000000" comes back as Long because the int cast
				// changes it; "1.5" fails parseLong and becomes a Double.
				return l == (int) l ? (Object) (int) l : (Object) l;
			} catch (NumberFormatException notIntegral) {
				return Double.valueOf(n);
			}
		case "boolean":
			// Only "true", in any case, gives true; "1" or "yes" give false.
			return Boolean.valueOf(e.getTextContent());
		case "string":
			return e.getTextContent();
		default:
			throw new IllegalArgumentException(e.getTagName());
		}
	}

	private static java.util.List<Element> children(Element e) {
		java.util.List<Element> list = new java.util.ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static Element only(Element e) {
		java.util.List<Element> list = children(e);
		// A field or item must wrap exactly one element; zero or several fail with the wrapper's
		// tag name.
		if (list.size() != 1)
			throw new IllegalArgumentException(e.getTagName());
		return list.get(0);
	}
}
