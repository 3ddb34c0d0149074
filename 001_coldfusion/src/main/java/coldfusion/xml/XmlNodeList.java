package coldfusion.xml;

import org.w3c.dom.Node;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import java.io.StringWriter;

/** The language's XML value: a DOM document or node; as a string it is its XML text. */
public class XmlNodeList {
	private final Node node;

	public XmlNodeList(Node node) {
		this.node = node;
	}

	public String toString() {
		try {
			StringWriter w = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (TransformerException e) {
			throw new XmlProcessor.XmlProcessException(e);
		}
	}
}
