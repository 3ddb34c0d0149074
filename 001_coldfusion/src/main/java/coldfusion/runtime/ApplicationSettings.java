package coldfusion.runtime;

/** The settings an application gives itself; serializeQueryFormat is how JSON writes queries: "row" (the default), "column" or "struct". */
public class ApplicationSettings {
	private String serializeQueryFormat = "row";

	public String getSerializeQueryFormat() {
		return serializeQueryFormat;
	}
}
