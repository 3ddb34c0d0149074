package coldfusion.tagext.html.form;

import coldfusion.tagext.ChildTag;

import jakarta.servlet.jsp.tagext.Tag;

/** cfgridrow: a row of values, split by the delimiter (a comma by default), of a grid without a query. */
public class GridRowTag extends ChildTag {
	private static final long serialVersionUID = 1L;
	private final GridRowData row = new GridRowData();
	private GridTag grid;

	public GridRowTag() {
		super(GridTag.class);
	}

	protected void setAncestor(Tag ancestor) {
		grid = (GridTag) ancestor;
	}

	public void setData(String data) {
		row.data = data;
	}

	public void setDelimiter(String delimiter) {
		row.delimiter = delimiter;
	}

	public int doStartTag() {
		grid.addRow(row);
		return SKIP_BODY;
	}
}
