package coldfusion.graph;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Maps the tag attribute names onto the names of the charting engine's JSON. */
public class ChartAttributeMapper {
	private static final Map<String, String> names = new HashMap<>();

	static {
		String[] single = { "xaxis", "scale-x", "yaxis", "scale-y", "xaxis2", "scale-x-2", "yaxis2", "scale-y-2",
				"aspect3d", "3d-aspect", "crosshair", "crosshair-x", "hovermarker", "hover-marker" };
		for (int i = 0; i < single.length; i += 2)
			names.put(single[i], single[i + 1]);
		String[][] groups = { { "background", "color", "color2", "image", "alpha", "repeat", "position", "fit" },
				{ "border", "color", "width", "radius", "alpha" }, { "fill", "angle", "type", "offsetx", "offsety" },
				{ "bevel", "color", "angle", "distance", "blur" }, { "shadow", "color", "alpha", "angle", "distance", "blur" } };
		for (String[] group : groups) {
			for (int i = 1; i < group.length; i++) {
				String key = group[i].replace("color2", "color-2").replace("offsetx", "offset-x").replace("offsety", "offset-y");
				names.put(group[0] + "." + group[i], group[0] + "-" + key);
			}
		}
	}

	/** The engine name of a tag attribute path such as {"xaxis"} or {"background","color"}; null when unknown. */
	public static String getChartEngineAttributeName(String[] path) {
		return names.get(String.join(".", path).toLowerCase(Locale.ENGLISH));
	}

	/** The engine's animation object from the tag's animation options: the same options, keys in lower case. */
	public static Object getAnimation(Map<?, ?> animate) {
		Map<String, Object> animation = new HashMap<>();
		if (animate != null) {
			for (Map.Entry<?, ?> e : animate.entrySet())
				animation.put(String.valueOf(e.getKey()).toLowerCase(Locale.ENGLISH), e.getValue());
		}
		return animation;
	}
}
