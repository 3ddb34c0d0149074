package coldfusion.graph;

/** What the chart-set tag sets on a set of charts. */
public interface IChartSet {
	void setServerSideChart(boolean serverSide);

	void setImageFormat(String format);

	void setLayout(String layout);

	void setRenderer(String renderer);

	void setHeight(String height);

	void setWidth(String width);

	void setTheme(String theme);
}
