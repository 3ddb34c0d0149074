package coldfusion.graph;

/** Marker of the chart classes; it holds no member the charts read. */
public interface IChartConstants {
}
