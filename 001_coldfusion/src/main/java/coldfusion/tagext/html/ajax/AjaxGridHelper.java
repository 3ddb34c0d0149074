/*
 * Renders a grid tag as HTML. generate writes a header row from the grid's columns, then one table
 * row per query row with each cell HTML-encoded. It then writes a JSON data block of the grid's
 * settings under the same id, so a page script can find both.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.html.form.GridColumnData;
import coldfusion.tagext.html.form.GridTag;

import jakarta.servlet.jsp.PageContext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An HTML grid: a table of the query's rows under the column headers, then the grid's settings as a data block. */
public class AjaxGridHelper {
	private final GridTag grid;
	private final boolean inWindow;

	public AjaxGridHelper(GridTag grid, PageContext pageContext, boolean hasWindowParent) {
		this.grid = grid;
		this.inWindow = hasWindowParent;
	}

	/**
	 * The table takes this id plus "_table" and the settings block takes this id plus "_config"; a
	 * grid with id "orders" gives "cfgridorders_table".
	 */
	public String getGridId() {
		return "cfgrid" + grid.getIdAttribute();
	}

	public static String getStyle(GridTag grid) {
		return AjaxUtils.sizeStyle(grid.getWidth(), grid.getHeight());
	}

	public void generate(Writer out) throws IOException {
		List<GridColumnData> columns = grid.getColumns();
		QueryTable query = grid.getQuery();
		StringBuilder html = new StringBuilder("<table id=\"").append(getGridId()).append("_table\">\n<tr>");
		List<String> names = new ArrayList<>();
		// The names gathered here fix the order of cells in every row and of the column list in
		// the settings, so both match the headers.
		for (GridColumnData c : columns) {
			names.add(c.getName());
			html.append("<th>").append(CFPage.EncodeForHTML(c.getHeader() == null ? c.getName() : c.getHeader())).append("</th>");
		}
		html.append("</tr>\n");
		// Query rows are numbered from 1 up to the row count inclusive, so an empty query yields
		// only the header row.
		for (int row = 1; row <= query.getRowCount(); row++) {
			html.append("<tr>");
			for (String name : names)
				html.append("<td>").append(CFPage.EncodeForHTML(Cast._String(query.getField(row, query.findColumn(name))))).append("</td>");
			html.append("</tr>\n");
		}
		html.append("</table>\n");
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("name", grid.getName());
		config.put("columns", names);
		config.put("pageSize", grid.getPageSize());
		config.put("selectMode", grid.getSelectMode());
		config.put("onChange", grid.getOnChange());
		config.put("inWindow", inWindow);
		// The bind keys appear only when a bind is set; parse throws for a bind that is neither a
		// url: nor a {field} expression.
		if (grid.getBind() != null) {
			config.put("bind", BindProcessor.parse(grid.getBind()));
			config.put("bindOnLoad", grid.isBindOnLoad());
		}
		out.write(html.append(AjaxUtils.jsonBlock(getGridId() + "_config", config)).toString());
	}
}
