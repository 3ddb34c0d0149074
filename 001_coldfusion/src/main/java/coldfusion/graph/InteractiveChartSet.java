package coldfusion.graph;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.tagext.Tag;

/**
 * The charts of one chart set and their rendering: for html a container element and a script that hands the
 * merged {"graphset":[...]} to the client-side charting library; for jpg and png one image drawn on the server,
 * the charts one below the other.
 */
public class InteractiveChartSet implements IChartSet {
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 240;

	private final int id;
	private final List<InteractiveChart> charts = new ArrayList<>();
	private boolean serverSide;
	private String format;
	private String layout;
	private String height;
	private String width;
	private String theme;

	public InteractiveChartSet(int id) {
		this.id = id;
	}

	public void addChart(InteractiveChart chart) {
		charts.add(chart);
	}

	public void setServerSideChart(boolean serverSide) {
		this.serverSide = serverSide;
	}

	public void setImageFormat(String format) {
		this.format = format.toLowerCase();
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	/** Only the html format takes a renderer, and the client library is the one there is. */
	public void setRenderer(String renderer) {
	}

	public void setHeight(String height) {
		validateAttrValue("height", height);
		validateDimensionFormat(serverSide, height);
		this.height = height;
	}

	public void setWidth(String width) {
		validateAttrValue("width", width);
		validateDimensionFormat(serverSide, width);
		this.width = width;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	private Map<String, Object> mergeCharts() throws FileNotFoundException {
		Map<String, Object> config = new LinkedHashMap<>();
		if (layout != null)
			config.put("layout", layout);
		config.put("graphset", new ArrayList<>());
		for (InteractiveChart chart : charts)
			chart.mergeJSON(config, theme != null);
		return config;
	}

	public String chartRenderer() throws FileNotFoundException {
		String containerId = "cfchartset" + id;
		StringBuilder html = new StringBuilder("<div id=\"").append(containerId).append('"');
		if (width != null || height != null)
			html.append(" style=\"").append(width == null ? "" : "width:" + css(width) + ";").append(height == null ? "" : "height:" + css(height) + ";").append('"');
		html.append("></div>\n<script type=\"text/javascript\">cfchart.render(\"").append(containerId).append("\", ");
		html.append(JSONUtils.serializeJSON(mergeCharts()).replace("</", "<\\/"));
		if (theme != null)
			html.append(", ").append(JSONUtils.serializeJSON(theme));
		return html.append(");</script>\n").toString();
	}

	/**
	 * Draws the charts into one image: with name the image bytes go into that variable and nothing is shown,
	 * with isBase64 the image comes back as a data URI, else as an img tag.
	 */
	public Object serverChartRenderer(boolean isBase64, String name, boolean retIS, NeoPageContext pc, HttpServletRequest request, Tag parent, FusionContext fc) throws IOException {
		List<Map<String, Object>> graphs = (List<Map<String, Object>>) mergeCharts().get("graphset");
		GraphingService service = ServiceFactory.getNewGraphingService(true);
		List<BufferedImage> images = new ArrayList<>();
		int totalWidth = 0, totalHeight = 0;
		for (int i = 0; i < graphs.size(); i++) {
			InteractiveChart chart = charts.get(i);
			BufferedImage image = service.draw(graphs.get(i), pixels(chart.getGraphWidth(), width, DEFAULT_WIDTH), pixels(chart.getGraphHeight(), height, DEFAULT_HEIGHT));
			images.add(image);
			totalWidth = Math.max(totalWidth, image.getWidth());
			totalHeight += image.getHeight();
		}
		BufferedImage all = new BufferedImage(Math.max(totalWidth, 1), Math.max(totalHeight, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = all.createGraphics();
		int y = 0;
		for (BufferedImage image : images) {
			g.drawImage(image, 0, y, null);
			y += image.getHeight();
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(all, "jpg".equals(format) ? "jpg" : "png", bytes);
		if (retIS)
			return new ByteArrayInputStream(bytes.toByteArray());
		if (name != null) {
			pc.setAttribute(name, bytes.toByteArray());
			return null;
		}
		String dataUri = "data:image/" + ("jpg".equals(format) ? "jpeg" : "png") + ";base64," + Base64.getEncoder().encodeToString(bytes.toByteArray());
		if (isBase64)
			return dataUri;
		return "<img src=\"" + dataUri + "\" width=\"" + all.getWidth() + "\" height=\"" + all.getHeight() + "\" alt=\"\" />";
	}

	private static int pixels(String own, String set, int fallback) {
		String value = own != null ? own : set;
		return value == null ? fallback : (int) Double.parseDouble(value.trim().replace("px", ""));
	}

	private static String css(String value) {
		return value.trim().matches("[0-9.]+") ? value.trim() + "px" : value.trim();
	}

	/** A position, size or slice: a non-negative number, in pixels or with px or %. */
	public static void validateAttrValue(String attrName, String value) {
		if (value == null || !value.trim().matches("(\\d+\\.?\\d*|\\.\\d+)(px|%)?"))
			throw new InvalidChartAttributeValueException(attrName, value);
	}

	/** An image drawn on the server has its size in pixels, not in percent. */
	public static void validateDimensionFormat(boolean serverSide, String value) {
		if (serverSide && value.trim().endsWith("%"))
			throw new InvalidDimensionFormatException(value);
	}

	public static class InvalidChartAttributeValueException extends GraphException {
		private static final long serialVersionUID = 1L;
		public String attr;
		public String value;

		public InvalidChartAttributeValueException(String attr, String value) {
			this.attr = attr;
			this.value = value;
		}
	}

	public static class InvalidDimensionFormatException extends GraphException {
		private static final long serialVersionUID = 1L;
		public String value;

		public InvalidDimensionFormatException(String value) {
			this.value = value;
		}
	}
}
