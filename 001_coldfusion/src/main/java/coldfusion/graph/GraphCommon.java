/*
 * Turns colour names and six-digit hex values into "#RRGGBB" strings, and defines the chart errors
 * for unsupported colours, chart types, marker styles and place styles. The name table is filled
 * once when the class loads and is only read after that.
 */
package coldfusion.graph;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Colour names and the errors shared by the chart classes. */
public class GraphCommon {
	private static final Map<String, String> colors = new HashMap<>();

	static {
		// Names and hex digits alternate, which is why the loop steps by two; "aqua" and "cyan",
		// "fuchsia" and "magenta", and "gray" and "grey" share values.
		String[] names = { "black", "000000", "white", "FFFFFF", "red", "FF0000", "lime", "00FF00", "green", "008000",
				"blue", "0000FF", "yellow", "FFFF00", "cyan", "00FFFF", "aqua", "00FFFF", "magenta", "FF00FF",
				"fuchsia", "FF00FF", "silver", "C0C0C0", "gray", "808080", "grey", "808080", "maroon", "800000",
				"olive", "808000", "purple", "800080", "teal", "008080", "navy", "000080", "orange", "FFA500" };
		for (int i = 0; i < names.length; i += 2)
			colors.put(names[i], "#" + names[i + 1]);
	}

	/** A colour name, or a hex value without its "#", as "#RRGGBB". */
	public static String getHexColor(String color) {
		// Names match after trimming and lower-casing, so " Red " gives "#FF0000"; a null colour
		// skips the lookup.
		String hex = color == null ? null : colors.get(color.trim().toLowerCase(Locale.ENGLISH));
		if (hex != null)
			return hex;
		// Otherwise exactly six hex digits are accepted and upper-cased, so "ff8800" gives
		// "#FF8800"; a leading "#", three digits, or null all reach the exception.
		if (color != null && color.trim().matches("[0-9a-fA-F]{6}"))
			return "#" + color.trim().toUpperCase(Locale.ENGLISH);
		throw new UnsupportedColorException(color);
	}

	public static class UnsupportedColorException extends GraphException {
		private static final long serialVersionUID = 1L;
		public String color;

		public UnsupportedColorException(String color) {
			this.color = color;
		}
	}

	public static class InvalidChartTypeException extends GraphException {
		private static final long serialVersionUID = 1L;
		public String type;

		public InvalidChartTypeException(String type) {
			this.type = type;
		}
	}

	public static class InvalidMarkerStyleException extends GraphException {
		private static final long serialVersionUID = 1L;
		public String style;

		public InvalidMarkerStyleException(String style) {
			this.style = style;
		}
	}

	public static class InvalidPlaceStyleException extends GraphException {
		private static final long serialVersionUID = 1L;
		public String style;

		public InvalidPlaceStyleException(String style) {
			this.style = style;
		}
	}
}
