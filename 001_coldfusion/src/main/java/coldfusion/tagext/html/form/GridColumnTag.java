/*
 * Declares one column for the enclosing grid. The setters fill a GridColumnData, and doStartTag
 * hands that object to the GridTag received through setAncestor, skipping any body.
 */
package coldfusion.tagext.html.form;

import coldfusion.tagext.ChildTag;

import jakarta.servlet.jsp.tagext.Tag;

/** cfgridcolumn: declares a column of the grid it sits in. */
public class GridColumnTag extends ChildTag {
	private static final long serialVersionUID = 1L;
	private final GridColumnData column = new GridColumnData();
	private GridTag grid;

	public GridColumnTag() {
		super(GridTag.class);
	}

	protected void setAncestor(Tag ancestor) {
		grid = (GridTag) ancestor;
	}

	public void setName(String name) {
		// Only the name is trimmed; the header is kept as given.
		column.setName(name.trim());
	}

	public void setHeader(String header) {
		column.setHeader(header);
	}

	public void setAutoExpand(boolean autoExpand) {
		column.setAutoExpand(autoExpand);
	}

	public int doStartTag() {
		grid.addColumn(column);
		return SKIP_BODY;
	}
}
