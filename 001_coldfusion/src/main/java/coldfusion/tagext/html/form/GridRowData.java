package coldfusion.tagext.html.form;

/** A row of a grid without a query: its values as a list. */
public class GridRowData {
	String data;
	String delimiter = ",";
}
