package coldfusion.graph;

/** One point of a series, as a data tag gives it: item, value and z value, each null until set. */
public class GraphDataPoint {
	private String item;
	private Object value;
	private Object zValue;

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Object getZValue() {
		return zValue;
	}

	public void setZValue(String zValue) {
		this.zValue = zValue;
	}
}
