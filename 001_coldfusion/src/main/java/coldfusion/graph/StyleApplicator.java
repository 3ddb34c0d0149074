package coldfusion.graph;

import java.util.Map;

/** Gives each series of a chart without a theme its default colour, by the series index. */
public class StyleApplicator {
	private static final String[] palette = { "#1F77B4", "#FF7F0E", "#2CA02C", "#D62728", "#9467BD", "#8C564B",
			"#E377C2", "#7F7F7F", "#BCBD22", "#17BECF" };

	public static void applyStyle(int index, Map<String, Object> graph, Map<String, Object> series, String chartType) {
		String color = palette[index % palette.length];
		series.putIfAbsent("background-color", color);
		series.putIfAbsent("line-color", color);
	}
}
