package coldfusion.graph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import coldfusion.util.RuntimeWrapper;

/**
 * Finds the base style of a chart: the named style (a shipped style, a style file, or the style's own JSON or
 * XML text), else the shipped default of the chart type's family. A theme styles the chart on the client, over
 * whichever base is found. JSON comes back as text, XML as a Document.
 */
public class StyleFileResolver {
	private static final String STYLES = "coldfusion/graph/styles/";

	private static final List<String> pieFamily = Arrays.asList("pie", "pie3d", "ring", "ring3d", "nestedpie");

	private final String type;
	private final String style;

	public StyleFileResolver(String type, String style, boolean isThemeDefined) {
		this.type = type;
		this.style = style;
	}

	public Object readStyle() throws FileNotFoundException {
		String text = null;
		if (style != null) {
			String s = style.trim();
			text = s.startsWith("<") || s.startsWith("{") ? s : read(getClass().getClassLoader().getResourceAsStream(STYLES + s + ".json"));
			if (text == null && new File(s).isFile())
				text = read(new FileInputStream(s));
		}
		if (text == null)
			text = read(getClass().getClassLoader().getResourceAsStream(STYLES + (pieFamily.contains(type) ? "pie" : "default") + ".json"));
		if (!text.startsWith("<"))
			return text;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeWrapper(e);
		}
	}

	private static String read(InputStream in) {
		if (in == null)
			return null;
		try (InputStream is = in) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new RuntimeWrapper(e);
		}
	}
}
