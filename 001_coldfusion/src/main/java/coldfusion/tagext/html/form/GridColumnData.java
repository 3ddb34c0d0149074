package coldfusion.tagext.html.form;

/** A column of a grid: the query column it shows and its header. */
public class GridColumnData {
	private String name;
	private String header;
	private boolean autoExpand;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The header; null when only the name is given. */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public boolean isAutoExpand() {
		return autoExpand;
	}

	public void setAutoExpand(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}
}
