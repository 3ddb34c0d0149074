/*
 * Gathers one chart data point from the item, value and z-value attributes and, when the tag ends,
 * hands it to the enclosing ChartSeriesTag. ChildTag receives ChartSeriesTag.class, and
 * setAncestor casts the ancestor it is given to that type and stores it for doEndTag.
 */
package coldfusion.tagext.io;

import coldfusion.graph.GraphDataPoint;
import coldfusion.tagext.ChildTag;

import jakarta.servlet.jsp.tagext.Tag;

public class ChartDataTag extends ChildTag implements Tag {

    private GraphDataPoint _dp = new GraphDataPoint();
    private ChartSeriesTag _parentChartSeriesTag;

    public ChartDataTag() {
        super(ChartSeriesTag.class);
    }

    public void setItem(String item) {
        _dp.setItem(item);
    }

    public void setValue(String value) {
        _dp.setValue(value);
    }

    public void setZValue(String zValue) {
        _dp.setZValue(zValue);
    }

    @Override
    public int doStartTag() {
        onTagStart();
        // The body is skipped, so a point's data comes only from the attributes.
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() {
        _parentChartSeriesTag.addDataPoint(_dp);
        // A new point is created after the hand-off so that setters on a reused handler write to a
        // separate object, not to the one just passed to the series.
        reset();
        onTagEnd();
        return EVAL_PAGE;
    }

    @Override
    public void release() {
        reset();
        _parentChartSeriesTag = null;
        super.release();
    }

    protected void reset() {
        _dp = new GraphDataPoint();
    }

    @Override
    protected void setAncestor(Tag ancestor) {
        _parentChartSeriesTag = (ChartSeriesTag) ancestor;
    }
}
