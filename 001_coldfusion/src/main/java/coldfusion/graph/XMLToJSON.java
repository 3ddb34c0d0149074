package coldfusion.graph;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import coldfusion.runtime.Cast;

/**
 * Lays an XML style onto a graph: the root's is3D, foreground and background attributes, and every nested
 * element as the map fragment of its path, its attributes as entries. The graph given is changed and returned.
 */
public class XMLToJSON {
	private final Document doc;
	private final Map<String, Object> graph;
	private boolean show3D;

	public XMLToJSON(Document doc, Map<String, Object> graph) {
		this.doc = doc;
		this.graph = graph;
	}

	public Map<String, Object> convert() {
		Element root = doc.getDocumentElement();
		if (root.hasAttribute("is3D"))
			show3D = Cast._boolean(root.getAttribute("is3D"));
		if (root.hasAttribute("foreground"))
			InteractiveChart.handleXMLForegroundColor(graph, root.getAttribute("foreground"), "color");
		if (root.hasAttribute("background"))
			InteractiveChart.handleColor(graph, root.getAttribute("background"), "background-color");
		convertChildren(root, "");
		return graph;
	}

	private void convertChildren(Element parent, String path) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			String elementPath = path + n.getNodeName();
			Map<String, Object> fragment = InteractiveChart.retrieveNestedMapFragment(graph, elementPath);
			NamedNodeMap attributes = n.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
				fragment.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			convertChildren((Element) n, elementPath + ":");
		}
	}

	public boolean isShow3D() {
		return show3D;
	}
}
