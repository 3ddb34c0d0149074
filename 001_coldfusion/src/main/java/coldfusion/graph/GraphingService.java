/*
 * Draws a chart described by a map in the charting engine's JSON form into an image with
 * JFreeChart. draw picks a pie or ring dataset or a category dataset by type, fills it from the
 * series list and colours each series. It then applies the chart-wide background colour and image,
 * and renders at the requested size. Colours that do not decode are ignored instead of raised.
 */
package coldfusion.graph;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.ui.Align;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * The server's chart drawing: a graph in the charting engine's JSON form (type, title, legend, series values and
 * colours, the item axis, background colour and image) drawn by JFreeChart. Pie and ring charts draw as such,
 * hbar as horizontal bars, line and area as themselves, every other type as bars.
 */
public class GraphingService {

	public BufferedImage draw(Map<String, Object> graph, int width, int height) throws IOException {
		// A missing type becomes "null" through String.valueOf; that matches no branch, so it
		// draws vertical bars.
		String type = String.valueOf(graph.get("type")).toLowerCase();
		Map<?, ?> titleMap = (Map<?, ?>) graph.get("title");
		String title = titleMap == null || titleMap.get("text") == null ? null : titleMap.get("text").toString();
		// Any legend value, even an empty map, turns the legend on.
		boolean legend = graph.get("legend") != null;
		List<Map<String, Object>> seriesList = (List<Map<String, Object>>) graph.get("series");
		JFreeChart chart;
		if (type.startsWith("pie") || type.startsWith("ring") || type.equals("nestedpie")) {
			DefaultPieDataset<String> dataset = new DefaultPieDataset<>();
			chart = type.startsWith("ring") ? ChartFactory.createRingChart(title, dataset, legend, false, false)
					: ChartFactory.createPieChart(title, dataset, legend, false, false);
			for (int i = 0; seriesList != null && i < seriesList.size(); i++) {
				Map<String, Object> series = seriesList.get(i);
				// Unnamed series are keyed by position from one, so the third is "Series 3";
				// series with the same text share one slice, and the later sum replaces the
				// earlier.
				String key = series.get("text") != null ? series.get("text").toString() : "Series " + (i + 1);
				double sum = 0;
				// A slice is the sum of its series' values; non-numeric entries count as zero, so
				// [2, "x", 3] gives 5.
				for (Object v : (List<?>) series.getOrDefault("values", List.of()))
					sum += v instanceof Number ? ((Number) v).doubleValue() : 0;
				dataset.setValue(key, sum);
				Color color = color(series.get("background-color"));
				if (color != null)
					((PiePlot<String>) chart.getPlot()).setSectionPaint(key, color);
			}
		} else {
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			// Any type starting with "h" is drawn horizontally, so "hbar" gives horizontal bars.
			PlotOrientation orientation = type.startsWith("h") ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
			if (type.startsWith("line"))
				chart = ChartFactory.createLineChart(title, null, null, dataset, orientation, legend, false, false);
			else if (type.startsWith("area"))
				chart = ChartFactory.createAreaChart(title, null, null, dataset, orientation, legend, false, false);
			else
				chart = ChartFactory.createBarChart(title, null, null, dataset, orientation, legend, false, false);
			Map<?, ?> scaleX = (Map<?, ?>) graph.get("scale-x");
			// Item labels come from the scale-x values by position; past their end, or without
			// them, the label is the one-based index.
			List<?> items = scaleX == null ? null : (List<?>) scaleX.get("values");
			for (int i = 0; seriesList != null && i < seriesList.size(); i++) {
				Map<String, Object> series = seriesList.get(i);
				String key = series.get("text") != null ? series.get("text").toString() : "Series " + (i + 1);
				List<?> values = (List<?>) series.getOrDefault("values", List.of());
				for (int j = 0; j < values.size(); j++) {
					// Non-numeric values are skipped, so that item gets no value in this series.
					if (values.get(j) instanceof Number)
						dataset.addValue((Number) values.get(j), key, items != null && j < items.size() ? String.valueOf(items.get(j)) : String.valueOf(j + 1));
				}
				// Line charts take the series colour from line-color, all other category types
				// from background-color.
				Color color = color(series.get(type.startsWith("line") ? "line-color" : "background-color"));
				if (color != null)
					((CategoryPlot) chart.getPlot()).getRenderer().setSeriesPaint(i, color);
			}
		}
		Color background = color(graph.get("background-color"));
		if (background != null)
			chart.setBackgroundPaint(background);
		if (graph.get("background-image") != null) {
			// The image is read from a file path; a failing read throws IOException out of draw.
			chart.setBackgroundImage(ImageIO.read(new File(graph.get("background-image").toString())));
			chart.setBackgroundImageAlignment(Align.FIT);
			// The image is opaque only when background-transparent is Boolean false; an absent or
			// other value gives half alpha.
			chart.setBackgroundImageAlpha(Boolean.FALSE.equals(graph.get("background-transparent")) ? 1f : 0.5f);
		}
		// Rendered as RGB without an alpha channel at the given width and height.
		return chart.createBufferedImage(width, height, BufferedImage.TYPE_INT_RGB, null);
	}

	private static Color color(Object value) {
		try {
			// Color.decode accepts strings that Integer.decode reads, such as "#FF0000"; anything
			// else gives null, which keeps the default paint.
			return value == null ? null : Color.decode(value.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
