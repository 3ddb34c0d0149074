/*
 * Builds one InteractiveChart from tag attributes and links it into a chart set at start.
 * doStartTag picks the set, which is either an enclosing ChartsetTag or this tag acting as its own
 * set. The chart is added to that set before the body runs, and every setter writes to the same
 * chart object, so later changes still reach what the set holds. doEndTag either renders through
 * the inherited set logic or just finishes, and then always swaps in a new chart.
 */
package coldfusion.tagext.io;

import coldfusion.graph.InteractiveChart;
import coldfusion.runtime.Cast;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

/**
 * The chart tag: one InteractiveChart, filled by the attributes and the nested series. Inside a chart set it takes
 * the set's format and joins the set, which renders it; alone it is a set of one chart, with the set's attributes
 * (format, name, base64, height, width, theme), and renders itself.
 */
public class ChartTag extends ChartsetTag {
	private InteractiveChart chart = new InteractiveChart();
	private boolean inSet;
	private String chartHeight;
	private String chartWidth;

	InteractiveChart getInteractiveChart() {
		return chart;
	}

	@Override
	public int doStartTag() {
		// This is the nearest enclosing ChartsetTag or subclass; null means this chart stands
		// alone.
		ChartsetTag set = (ChartsetTag) findAncestorWithClass(this, ChartsetTag.class);
		inSet = set != null;
		if (inSet)
			onTagStart();
		else {
			super.doStartTag();
			set = this;
		}
		// A client chart set makes this chart not server-side, and the reverse.
		chart.setServerSideChart(!set.isClientChart());
		chart.setImageFormat(set.getFormat());
		// Height and width are applied only when given, so otherwise the chart keeps its own
		// sizes; they count only if set before doStartTag.
		if (chartHeight != null)
			chart.setGraphHeight(chartHeight);
		if (chartWidth != null)
			chart.setGraphWidth(chartWidth);
		// The chart is added before the body is evaluated, so anything in the body that changes it
		// through getInteractiveChart changes the object the set holds.
		set.getInteractiveChartSet().addChart(chart);
		return EVAL_BODY_BUFFERED;
	}

	@Override
	public int doEndTag() {
		try {
			// Standalone, the inherited end renders the set made of this chart, and its result is
			// returned.
			if (!inSet)
				return super.doEndTag();
			// Inside a set, the enclosing set does the rendering; this tag only resets and ends.
			reset();
			onTagEnd();
			return EVAL_PAGE;
		} finally {
			// This runs on return and on exceptions, so a later use of this tag never adds the
			// same chart object to a second set.
			resetChart();
		}
	}

	@Override
	public void release() {
		resetChart();
		super.release();
	}

	private void resetChart() {
		// A new object is made rather than clearing the old one, since the old chart stays in the
		// set it was added to.
		chart = new InteractiveChart();
		chartHeight = null;
		chartWidth = null;
	}

	public void setChartHeight(String height) { chartHeight = height; }
	public void setChartWidth(String width) { chartWidth = width; }

	public void setQuery(String queryName) {
		// The name is looked up through the page's scopes; a missing name gives null, which fails
		// the check below like any non-ResultSet value.
		Object query = pageContext.findAttribute(queryName);
		if (!(query instanceof ResultSet))
			throw new ChartSeriesTag.GraphQueryException(queryName);
		chart.setQuery((ResultSet) query);
	}

	public void setTitle(Object title) {
		// A Map title goes to the chart as a map; any other value is cast to a string.
		if (title instanceof Map)
			chart.setTitleMap((Map) title);
		else
			chart.setTitle(Cast._String(title));
	}

	public void setItemColumn(String itemColumn) { chart.setItemColumn(itemColumn); }
	public void setType(String type) { chart.setType(type); }
	public void setStyle(String style) { chart.setStyle(style); }
	public void setXAxisTitle(String title) { chart.setXAxisTitle(title); }
	public void setYAxisTitle(String title) { chart.setYAxisTitle(title); }
	public void setShow3D(boolean show3D) { chart.setIs3D(show3D); }
	public void setShowLegend(boolean showLegend) { chart.setHasLegend(showLegend); }
	/**
	 * The background color is the chart's outer color and the data background its inner one, and
	 * the foreground color also sets the grid color.
	 */
	public void setBackgroundColor(String color) { chart.setOuterColor(color); }
	public void setDataBackgroundColor(String color) { chart.setInnerColor(color); }
	public void setForegroundColor(String color) { chart.setForegroundNGridColor(color); }
	public void setShowBorder(boolean showBorder) { chart.setShowBorder(showBorder); }
	public void setShowMarkers(boolean showMarkers) { chart.setShowMarkers(showMarkers); }
	public void setShowScaleMarkers(boolean show) { chart.setShowScaleMarkers(show); }
	public void setMarkerSize(int markerSize) { chart.setMarkerSize(markerSize); }
	public void setPieSliceStyle(String style) { chart.setPieSliceStyle(style); }
	public void setSeriesPlacement(String placement) { chart.setPlaceStyle(placement); }
	public void setShowXGridlines(boolean show) { chart.setShowXGridlines(show); }
	public void setShowYGridlines(boolean show) { chart.setShowYGridlines(show); }
	public void setTipBGColor(String color) { chart.setTipBackgroundColor(color); }
	public void setTipStyle(String style) { chart.setTipStyle(style); }
	public void setUrl(String url) { chart.setUrl(url); }
	public void setXAxisType(String type) { chart.setXAxisType(type); }
	public void setYAxisType(String type) { chart.setYAxisType(type); }
	public void setXOffset(double offset) { chart.setXOffset(offset); }
	public void setYOffset(double offset) { chart.setYOffset(offset); }
	public void setRotated(boolean rotated) { chart.setRotated(rotated); }
	public void setLabelMask(String mask) { chart.setLabelMask(mask); }
	public void setSortXAxis(boolean sort) { chart.setSortColumnNames(sort); }
	public void setScaleFrom(double from) { chart.setScaleFrom(from); }
	public void setScaleTo(double to) { chart.setScaleTo(to); }
	public void setFont(String font) { chart.setFont(font); }
	public void setFontSize(int size) { chart.setFontSize(size); }
	public void setFontBold(boolean bold) { chart.setFontBold(bold); }
	public void setFontItalic(boolean italic) { chart.setFontItalic(italic); }
	public void setGridlines(int gridlines) { chart.setNumGridelines(gridlines); }
	public void setLabelFormat(String format) { chart.setLabelFormat(format); }
	public void setX(String x) { chart.setXPosition(x); }
	public void setY(String y) { chart.setYPosition(y); }
	/**
	 * From here most setters hand maps and lists to the chart as given; this tag checks none of
	 * their keys or values.
	 */
	public void setLegend(Map<String, Object> legend) { chart.setLegend(legend); }
	public void setAdjustLayout(boolean adjust) { chart.setAdjustLayout(adjust); }
	public void setAspect3d(Map<String, Integer> aspect3d) { chart.setAspect3d(aspect3d); }
	public void setScaleR(Map<String, Integer> scaleR) { chart.setScaleR(scaleR); }
	public void setAlpha(double alpha) { chart.setAlpha(alpha); }
	public void setPlot(Map<String, Object> plot) { chart.setPlot(plot); }
	public void setPlotarea(Map<String, Object> plotarea) { chart.setPlotarea(plotarea); }
	public void setPreview(Map<String, Object> preview) { chart.setPreview(preview); }
	public void setXaxis(Map<String, Object> xaxis) { chart.setXaxis(xaxis); }
	public void setYaxis(Map<String, Object> yaxis) { chart.setYaxis(yaxis); }
	public void setXaxis2(Map<String, Object> xaxis2) { chart.setXaxis2(xaxis2); }
	public void setYaxis2(Map<String, Object> yaxis2) { chart.setYaxis2(yaxis2); }
	public void setTooltip(Map<String, Object> tooltip) { chart.setTooltip(tooltip); }
	public void setZoom(Map<String, Object> zoom) { chart.setZoom(zoom); }
	public void setLabels(List<Map<String, Object>> labels) { chart.setLabels(labels); }
	public void setBackground(Map<String, String> background) { chart.setBackground(background); }
	public void setFill(Map<String, String> fill) { chart.setFill(fill); }
	public void setBorder(Map<String, String> border) { chart.setBorder(border); }
	public void setBevel(Object bevel) { chart.setBevel(bevel); }
	public void setCrosshair(Map<String, Object> crosshair) { chart.setCrosshair(crosshair); }
	public void setArrows(List<Map<String, Object>> arrows) { chart.setArrows(arrows); }
	public void setXAxisValues(List<Object> values) { chart.setxaxisvalues(values); }
	public void setYAxisValues(List<Object> values) { chart.setyaxisvalues(values); }
	public void setMarkers(Map markers) { chart.setMarkers(markers); }
	public void setScales(String scales) { chart.setScales(scales); }
	public void setRefresh(Map<String, Object> refresh) { chart.setRefresh(refresh); }
	public void setOptions(Map<String, Object> options) { chart.setOptions(options); }
}
