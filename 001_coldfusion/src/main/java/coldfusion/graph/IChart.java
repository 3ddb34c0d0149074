/*
 * Declares the attributes a chart tag sets on one chart: style, titles, axis types, colours,
 * border, markers, gridlines, offsets, scale range, label mask and format, font, and image format
 * and size. Font, image format, height and width are the only ones that can be read back. Only
 * setPlaceStyle, setLabelMask, setFontSize and setImageFormat declare GraphException, so only they
 * may refuse a value when it is set.
 */
package coldfusion.graph;

/** The attributes a chart tag sets on a chart. */
public interface IChart {
	void setStyle(String style);

	void setTitle(String title);

	void setXAxisTitle(String title);

	void setYAxisTitle(String title);

	void setIs3D(boolean show3d);

	void setHasLegend(boolean showLegend);

	void setOuterColor(String color);

	/**
	 * Height and width are passed and returned as text, not as numbers.
	 */
	void setGraphHeight(String height);

	void setGraphWidth(String width);

	void setInnerColor(String color);

	void setForegroundColor(String color);

	void setShowBorder(boolean showBorder);

	void setShowMarkers(boolean showMarkers);

	void setShowScaleMarkers(boolean showScaleMarkers);

	void setMarkerSize(int markerSize);

	void setPieSliceStyle(String style);

	void setPlaceStyle(String placeStyle) throws GraphException;

	void setShowXGridlines(boolean show);

	void setShowYGridlines(boolean show);

	void setTipBackgroundColor(String color);

	void setTipStyle(String style);

	void setUrl(String url);

	void setXAxisType(String type);

	void setYAxisType(String type);

	void setXOffset(double x);

	void setYOffset(double y);

	void setRotated(boolean rotated);

	void setLabelMask(String labelMask) throws GraphException;

	void setSortColumnNames(boolean flag);

	void setScaleFrom(double scaleFrom);

	void setScaleTo(double scaleTo);

	String getFont();

	void setFont(String font);

	void setFontSize(int fontSize) throws GraphException;

	void setFontBold(boolean bold);

	void setFontItalic(boolean italic);

	void setForegroundNGridColor(String color);

	void setNumGridelines(int gridlines);

	String getImageFormat();

	String getGraphHeight();

	String getGraphWidth();

	void setImageFormat(String format) throws GraphException;

	void setLabelFormat(String labelFormat);
}
