package coldfusion.monitor.beans;

/** One attribute of a finished tag, as the monitoring side records it. */
public class TagAttribute {
	public final String name;
	public final String value;

	public TagAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
