/*
 * Holds the accepted values of the pie slice and place style attributes, with the errors raised
 * when a chart attribute value does not validate.
 */
package coldfusion.graph;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The value checks of the chart attributes. */
public class Graph {
	private static final List<String> pieSliceStyles = Arrays.asList("solid", "sliced");

	private static final List<String> placeStyles = Arrays.asList("default", "cluster", "stacked", "percent", "sidebyside");

	/**
	 * A null style gives false, and the style is lower-cased before the lookup, so "Sliced"
	 * passes.
	 */
	public static boolean isValidPieSliceStyle(String style) {
		return style != null && pieSliceStyles.contains(style.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * The style is compared as given, so "stacked" passes but "Stacked" does not; a null style
	 * gives false because the list holds no null.
	 */
	public static boolean isValidPlaceStyle(String style) {
		return placeStyles.contains(style);
	}

	public static class InvalidGraphPieSliceStyleException extends GraphException {
		private static final long serialVersionUID = 1L;
		public String style;

		public InvalidGraphPieSliceStyleException(String style) {
			this.style = style;
		}
	}

	/**
	 * Carries the attribute name, the value given and a description of the values that were
	 * expected.
	 */
	public static class InvalidChartingArgValueException extends GraphException {
		private static final long serialVersionUID = 1L;
		public String attr;
		public String value;
		public String expected;

		public InvalidChartingArgValueException(String attr, String value, String expected) {
			this.attr = attr;
			this.value = value;
			this.expected = expected;
		}
	}
}
