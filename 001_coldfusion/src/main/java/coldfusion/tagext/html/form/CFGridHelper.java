/*
 * Builds and serializes an XML form of a grid. getXML creates a fresh DOM document whose grid root
 * holds the settings as attributes, a columns element, and a rows element with one row per query
 * row; toString then turns that root into text. Name and select mode come from the GridTagData,
 * size from the GridTag, and the cells follow the data's column order.
 */
package coldfusion.tagext.html.form;

import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;
import coldfusion.util.RuntimeWrapper;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML form of a grid: its settings as attributes, its columns, and a row element per query row with a cell
 * per column.
 */
public class CFGridHelper {
	private final QueryTable query;
	private final GridTag grid;

	public CFGridHelper(QueryTable query, GridTag grid) {
		this.query = query;
		this.grid = grid;
	}

	public Element getXML(GridTagData data) {
		Document doc;
		try {
			// Each call builds its own document, so the returned root is not shared between calls;
			// a parser setup failure is rethrown unchecked.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeWrapper(e);
		}
		Element root = doc.createElement("grid");
		doc.appendChild(root);
		root.setAttribute("name", data.name);
		root.setAttribute("width", grid.getWidth());
		root.setAttribute("height", grid.getHeight());
		root.setAttribute("selectMode", data.selectMode);
		Element columns = (Element) root.appendChild(doc.createElement("columns"));
		for (Object o : data.columns) {
			GridColumnData c = (GridColumnData) o;
			Element column = (Element) columns.appendChild(doc.createElement("column"));
			column.setAttribute("name", c.getName());
			// A column without a header shows its name, the same fallback the HTML grid uses.
			column.setAttribute("header", c.getHeader() == null ? c.getName() : c.getHeader());
		}
		Element rows = (Element) root.appendChild(doc.createElement("rows"));
		// Rows run from 1 to the row count; each cell's text is the field found by the column's
		// name, converted to a string.
		for (int r = 1; r <= query.getRowCount(); r++) {
			Element row = (Element) rows.appendChild(doc.createElement("row"));
			for (Object o : data.columns)
				row.appendChild(doc.createElement("cell")).setTextContent(Cast._String(query.getField(r, query.findColumn(((GridColumnData) o).getName()))));
		}
		return root;
	}

	public String toString(Element xml) {
		try {
			StringWriter w = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			// The output starts directly with the grid element, with no <?xml ...?> line before
			// it.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(xml), new StreamResult(w));
			return w.toString();
		} catch (TransformerException e) {
			throw new RuntimeWrapper(e);
		}
	}
}
