/*
 * Builds one chart series from tag attributes, an optional query and nested ChartDataTag points,
 * then attaches it to the chart held by the enclosing ChartTag. setAncestor stores the parent,
 * takes its interactive chart and creates a fresh ChartSeries. _dataSeries is null until then, so
 * every attribute setter depends on setAncestor running first. Nested data tags call addDataPoint
 * while the body runs. doEndTag processes the series against the chart, adds it, and resets so the
 * handler can be reused.
 */
package coldfusion.tagext.io;

import coldfusion.graph.ChartSeries;
import coldfusion.graph.GraphDataPoint;
import coldfusion.graph.IChartSeries;
import coldfusion.graph.InteractiveChart;
import coldfusion.runtime.NeoException;
import coldfusion.tagext.ChildTag;

import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.Tag;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

public class ChartSeriesTag extends ChildTag implements BodyTag {

    private IChartSeries _dataSeries;
    private ChartTag _parentChartTag;
    private InteractiveChart interactiveChart;

    public ChartSeriesTag() {
        super(ChartTag.class);
    }

    public void setType(String type) {
        _dataSeries.setChartType(type);
    }

    // name of the query to chart
    public void setQuery(String queryName) {
        // findAttribute looks the name up across the page, request, session and application scopes
        // in that order.
        Object query = pageContext.findAttribute(queryName);

        if (query != null && query instanceof ResultSet) {
            _dataSeries.setQuery((ResultSet) query);
        } else {
            // A missing attribute or one that is not a ResultSet both raise GraphQueryException
            // carrying the name.
            throw new GraphQueryException(queryName);
        }
    }

    public void setItemColumn(String itemColumn) {
        _dataSeries.setItemColumn(itemColumn);
    }

    public void setValueColumn(String valueColumn) {
        _dataSeries.setValueColumn(valueColumn);
    }

    public void setZColumn(String zColumn) {
        _dataSeries.setZColumn(zColumn);
    }

    public void setSeriesLabel(String seriesLabel) {
        _dataSeries.setLabel(seriesLabel);
    }

    /**
     * setSeriesLabel and setLabel write the same property, so whichever setter runs last wins;
     * setSeriesColor and setColor work the same way.
     */
    public void setLabel(String label) {
        _dataSeries.setLabel(label);
    }

    public void setSeriesColor(String seriesColor) {
        _dataSeries.setForeColor(seriesColor);
    }

    public void setColor(String seriesColor) {
        _dataSeries.setForeColor(seriesColor);
    }

    public void setColorList(String colorList) {
        _dataSeries.setColorList(colorList);
    }

    public void setPaintStyle(String paintStyle) {
        _dataSeries.setPaintStyle(paintStyle);
    }

    public void setMarkerStyle(String markerStyle) {
        _dataSeries.setMarkerStyle(markerStyle);
    }

    public void setDataLabelStyle(String dataLabelStyle) {
        _dataSeries.setDataLabelStyle(dataLabelStyle);
    }

    /**
     * resetChartObjects is the only place _dataSeries is assigned, and it always creates a
     * ChartSeries, so these casts from IChartSeries hold.
     */
    public void setAlpha(double alpha) {
        ((ChartSeries) _dataSeries).setAlpha(alpha);
    }

    public void setAspect(String aspect) {
        ((ChartSeries) _dataSeries).setAspect(aspect);
    }

    public void setAnimate(Map<String, Object> animate) {
        ((ChartSeries) _dataSeries).setAnimate(animate);
    }

    public void setShadow(Object shadow) {
        ((ChartSeries) _dataSeries).setShadow(shadow);
    }

    public void setBackground(Map<String, String> background) {
        ((ChartSeries) _dataSeries).setBackground(background);
    }

    public void setBevel(Object bevel) {
        ((ChartSeries) _dataSeries).setBevel(bevel);
    }

    public void setMarker(Map<String, Object> marker) {
        ((ChartSeries) _dataSeries).setMarker(marker);
    }

    public void setHovermarker(Map<String, Object> hoverMarker) {
        ((ChartSeries) _dataSeries).setHovermarker(hoverMarker);
    }

    public void setBorder(Map<String, String> border) {
        ((ChartSeries) _dataSeries).setBorder(border);
    }

    public void setTooltip(Map<String, Object> tooltip) {
        ((ChartSeries) _dataSeries).setTooltip(tooltip);
    }

    public void setData(Object data) {
        ((ChartSeries) _dataSeries).setData(data);
    }

    public void setScales(String scales) {
        ((ChartSeries) _dataSeries).setScales(scales);
    }

    public void setDataFormat(Map dataFormat) {
        ((ChartSeries) _dataSeries).setDataFormat(dataFormat);
    }

    public void setRules(List rules) {
        ((ChartSeries) _dataSeries).setRules(rules);
    }

    @Override
    public int doStartTag() {
        onTagStart();
        // Buffering the body lets nested ChartDataTag tags run and add their points before
        // doEndTag processes the series.
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() {
        ChartSeries chartSeries = (ChartSeries) _dataSeries;
        chartSeries.processSeriesData(interactiveChart);
        interactiveChart.addChartSeries(chartSeries);
        // The series just added is replaced with a fresh one, so a reused handler does not keep
        // adding to it.
        reset();
        onTagEnd();
        return EVAL_PAGE;
    }

    protected void addDataPoint(GraphDataPoint dp) {
        // Null points are ignored instead of being passed on to the series.
        if (dp != null) {
            _dataSeries.addDataPoint(dp);
        }
    }

    @Override
    protected void setAncestor(Tag ancestor) {
        _parentChartTag = (ChartTag) ancestor;
        // The chart and a fresh series are set up as soon as the parent is known, before any
        // attribute setter runs.
        resetChartObjects();
    }

    @Override
    public void release() {
        // reset runs while the parent is still set, so the chart reference is taken from it once
        // more before the parent is cleared.
        reset();
        _parentChartTag = null;
        super.release();
    }

    protected void reset() {
        resetChartObjects();
    }

    private void resetChartObjects() {
        // Without a parent, as after release, the previous interactiveChart is kept and only the
        // series is replaced.
        if (_parentChartTag != null) {
            interactiveChart = _parentChartTag.getInteractiveChart();
        }
        _dataSeries = new ChartSeries();
    }

    public static class GraphQueryException extends NeoException {

        /**
         * Holds the attribute name that was missing or was not a ResultSet.
         */
        public String query;

        GraphQueryException(String qry) {
            query = qry;
        }
    }
}
