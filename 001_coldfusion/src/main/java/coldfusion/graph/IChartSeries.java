/*
 * Declares what a series tag sets on one data series: its data, from a query's item, value and z
 * columns or from points added one by one, and its type, colours and styles.
 */
package coldfusion.graph;

import java.sql.ResultSet;

/** What the series tag sets on a data series. */
public interface IChartSeries {
	void setQuery(ResultSet query);

	void setLabel(String label);

	void addDataPoint(GraphDataPoint dataPoint);

	void setItemColumn(String itemColumn);

	void setZColumn(String zColumn);

	void setValueColumn(String valueColumn);

	void setChartType(String type);

	void setForeColor(String color);

	void setColorList(String colorList);

	void setPaintStyle(String paintStyle);

	void setMarkerStyle(String markerStyle);

	void setDataLabelStyle(String dataLabelStyle);
}
