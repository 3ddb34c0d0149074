/*
 * Collects cfchart attributes through setters and turns them into one graph map in the charting
 * engine's JSON form. Many settings are kept in byte flags, where -1 means never set, so the
 * style's own value survives unless the caller chose one. mergeJSON does the work in a fixed
 * order. It resolves a style with StyleFileResolver and deserializes it, taking the first graph of
 * its graphset. It applies an XML style through XMLToJSON, then layers the chart-level attributes
 * on top and merges each ChartSeries. Last, it derives the final type, fills the axis values and
 * drops empty series. The package-level static helpers, such as retrieveMapFragment and
 * handleShow3D, create nested maps on demand and can be shared with other charting classes.
 */
package coldfusion.graph;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ListFunc;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RuntimeWrapper;

import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Document;

/**
 * This is basically a type abstracted data bean to hold the 
 * attributes supported by the CF Chart API and map the info from 
 * the CFChart object onto the charting engine's JSON format
 */
public class InteractiveChart implements IChart, IChartConstants {
	
	private Logger logger = CFLogs.APPLICATION_LOG;

	private String id;

	private String style;

	/**
	 * Series in the order addChartSeries received them; mergeJSON passes each one's index and the
	 * list size to ChartSeries.mergeSeries, and deriveChartType reads their types from here.
	 */
	List<ChartSeries> seriesValueList = new ArrayList<>();
	private String height;

	private String width;

	private String url;

	private String title;

	private ResultSet query;

	private String itemColumn;

	private List<String> itemList;

	protected String type;

	private String originalType;

	private String xAxisTitle;

	private String yAxisTitle;

	/**
	 * Tri-state flag, as are the byte fields after it: -1 means the caller never set it, 1 and 0
	 * come from the boolean setters. Code below acts only on 1 or 0, so an unset flag leaves the
	 * style's value alone.
	 */
	private byte show3D = -1;

	private byte showLegend = -1;

	/**
	 * Starts at 1, unlike the other flags, so a surviving legend gets adjust-layout true unless
	 * setAdjustLayout(false) was called.
	 */
	private byte adjustLayout = 1;

	private byte showMarkers = -1;

	private byte showScaleMarkers = -1;

	private byte showBorder = -1;

	private byte fontBold = -1;

	private byte fontItalic = -1;

	private byte showXGridlines = -1;

	private byte showYGridlines = -1;

	private String backgroundColor;

	private Map<String, Integer> aspect3d;

	private Map<String, Integer> scaleR;

	/**
	 * -1 means unset; mergeDirectChartingEngineAttributes writes alpha only when the value differs
	 * from -1.0.
	 */
	private double alpha = -1;

	private Map<String, Object> legend;

	private Map<String, Object> plot;

	private Map<String, Object> plotarea;

	private Map<String, Object> preview;

	private Map<String, Object> xaxis;

	private Map<String, Object> yaxis;

	private Map<String, Object> xaxis2;

	private Map<String, Object> yaxis2;

	private Map<String, Object> tooltip;

	private Map<String, Object> zoom;

	private Map<String, Object> refresh;

	private List<Map<String, Object>> labels;

	private Map<String, String> background;

	private Map<String, String> border;

	private Map<String, String> fill;

	private Map titleMap;

	// <bevel type="color">VALUE</bevel>
	// In json this is a boolean (true/false) and a map (key: type, value: color)
	private Object bevel;

	private Map<String, Object> crosshair;

	private List<Map<String, Object>> arrows;

	private List<Object> xaxisvalues;

	private List<Object> yaxisvalues;

	private String dataBackgroundColor;

	/**
	 * -1 means unset; handlePlotMarker writes a marker size only for other values.
	 */
	private int markerSize = -1;

	private String pieSliceStyle;

	private String placeStyle;

	private String tipBackgroundColor;

	/**
	 * scaleFrom and scaleTo use -1 as the unset mark; mergeAxisValues writes min-value and
	 * max-value on scale-y only when they differ from -1.0.
	 */
	private double scaleFrom = -1;

	private double scaleTo = -1;

	private String font;

	private int fontSize = -1;

	private String foreGroundColor;

	private int numGridLines = -1;

	private String scales;

	private String format;
	
	private boolean serverSideChart = false;
	
	private Map<String, Object> options;
	
	/**
	 * urlData is filled only by setRefresh, from the url of a refresh map whose type is "full".
	 */
	private String x, y, urlData;

	private Map markers;
	
	/**
	 * Maps each accepted type name, in lower case, to the engine type name. handleShow3D also
	 * finds a 3D form here by appending "3d" to a mapped name.
	 */
	private static HashMap<String, String> chartTypes = new HashMap<>(30);
	
	/**
	 * Key and value are equal in both format maps, so one lookup by the lower-cased name both
	 * validates a format and normalises its case.
	 */
	public static HashMap<String, String> clientFormats;
	
	public static HashMap<String, String> serverFormats;

	private String labelFormat;

	private static final Locale locale = Locale.getDefault();

	/**
	 * All currency constants below come from the JVM default locale, read once when the class
	 * loads.
	 */
	private static final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);

	private static final DecimalFormatSymbols currencySymbols = ((DecimalFormat) currencyFormatter).getDecimalFormatSymbols();

	private static final List<String> _validLabelFormats = Arrays.asList("number", "currency", "percent", "date");

	private static final String CURRENCY_SYMBOL = currencySymbols.getCurrencySymbol();

	private static final String DECIMAL_SEPARATOR_VALUE = Character.toString(currencySymbols.getDecimalSeparator());

	private static final String THOUSAND_SEPARATOR_VALUE = Character.toString(currencySymbols.getGroupingSeparator());

	private static final String FORMATTED_CURRENCY_VALUE = currencyFormatter.format(1);
	
	/**
	 * True when the locale prints the symbol before the number, as a locale that formats 1 as
	 * "$1.00" does; this decides which side of %v the symbol goes in handleCurrencyLabelFormat.
	 */
	private static final boolean IS_CURRENCY_SYMBOL_PREFIX = FORMATTED_CURRENCY_VALUE.startsWith(CURRENCY_SYMBOL);
	
	/**
	 * Types that may share one horizontal chart; deriveChartType uses "hmixed" when every series
	 * type is in this list.
	 */
	private static final List<String> hmixedChartList = Arrays.asList("varea", "hbar", "hbullet");	

	static {
		// Legacy and alias names resolve to the same engine type as the name they replace, e.g.
		// curvedarea3d and steppedarea3d both become area3d, and bullet becomes vbullet.
		chartTypes.put("pie3d", "pie3d");
		chartTypes.put("area3d", "area3d");
		chartTypes.put("bar3d", "bar3d");
		chartTypes.put("horizontalbar3d", "hbar3d");
		chartTypes.put("hbar3d", "hbar3d");
		chartTypes.put("hfunnel3d", "hfunnel3d");
		chartTypes.put("vfunnel3d", "vfunnel3d");
		chartTypes.put("line3d", "line3d");
		chartTypes.put("ring3d", "ring3d");
		chartTypes.put("curvedarea3d", "area3d");
		chartTypes.put("steppedarea3d", "area3d");
		chartTypes.put("fbar3d", "bar3d");
		chartTypes.put("hfbar3d", "hbar3d");
		chartTypes.put("area", "area");
		chartTypes.put("bar", "bar");
		chartTypes.put("bubble", "bubble");
		chartTypes.put("gauge", "gauge");
		chartTypes.put("horizontalbar", "hbar");
		// "column" maps to hbar here; setType first turns it into "horizontalbar" through
		// handleOldChartTypes, which this map also sends to hbar.
		chartTypes.put("column", "hbar");
		chartTypes.put("hbar", "hbar");
		chartTypes.put("hbullet", "hbullet");
		chartTypes.put("line", "line");
		chartTypes.put("nestedpie", "nestedpie");
		chartTypes.put("pie", "pie");
		chartTypes.put("radar", "radar");
		chartTypes.put("scatter", "scatter");
		chartTypes.put("vbullet", "vbullet");
		chartTypes.put("bullet", "vbullet");
		chartTypes.put("stock", "stock");
		chartTypes.put("venn", "venn");
		chartTypes.put("hfunnel", "hfunnel");
		chartTypes.put("vfunnel", "vfunnel");
		chartTypes.put("funnel", "vfunnel");
		chartTypes.put("piano", "piano");
		chartTypes.put("curve", "line");
		chartTypes.put("step", "line");
		chartTypes.put("cylinder", "bar3d");
		chartTypes.put("cone", "bar3d");
		chartTypes.put("pyramid", "bar3d");
		chartTypes.put("histogram", "bar");
		chartTypes.put("hhistogram", "hbar");
		chartTypes.put("hist", "bar");
		chartTypes.put("hhist", "hbar");
		chartTypes.put("fbar", "bar");
		chartTypes.put("hfbar", "hbar");
		chartTypes.put("ring", "ring");
		chartTypes.put("varea", "varea");
		chartTypes.put("curvedarea", "area");
		chartTypes.put("steppedarea", "area");
		chartTypes.put("boxplot", "boxplot");
		chartTypes.put("hboxplot", "hboxplot");

		clientFormats = new HashMap<>(2);
		clientFormats.put("html", "html");
		clientFormats.put("flash", "flash");
		
		serverFormats = new HashMap<>(2);
		serverFormats.put("jpg", "jpg");
		serverFormats.put("png", "png");
	}

	/**
	 * Returns null for any name that is not a key, and callers use that null to keep the name they
	 * already have.
	 */
	public static String getChartType(String chartType) {
		return chartTypes.get(chartType);
	}
	/**
	 * An explicit type from setType takes precedence; only when none was set is the type already
	 * written into the graph used.
	 */
	public String getChartType(Map<String, Object> graph) {
		String chartType = type;
		if(chartType == null) {
			chartType = (String) graph.get("type");
		}
		return chartType;
	}
	/**
	 * Lower-cases before the lookup, so "PIE" is accepted; a null type throws NullPointerException
	 * from toLowerCase.
	 */
	public static boolean isValidChartType(String type) {
		if (chartTypes.containsKey(type.toLowerCase())) {
			return true;
		}
		return false;
	}
	
	/**
	 * The 3D flag is copied into the series at add time. setIs3D must therefore run before the
	 * series are added for them to see it; a 3D setting taken later from an XML style does not
	 * reach series added earlier by this path.
	 */
	public void addChartSeries(ChartSeries chartSeries) {
		if(show3D == 1) {
			chartSeries.setShow3D(true);
		}
		this.seriesValueList.add(chartSeries);
	}

	public void setQuery(ResultSet query) {
		this.query = query;
	}

	public ResultSet getQuery() {
		return query;
	}

	@Override
	public void setStyle(String styleTemplate) {
		this.style = styleTemplate;
	}
	
	public void setXPosition(String x) {
		InteractiveChartSet.validateAttrValue("x", x);
		this.x = x;
	}
	
	public void setYPosition(String y) {
		InteractiveChartSet.validateAttrValue("y", y);
		this.y = y;
	}
	
	/**
	 * Sets the default background-image, background-transparent, 
	 * background-position and background-repeat for the developer edition.
	 * @param graph
	 */		
	public void setUpWatermark(Map<String, Object> graph) {

		// Only developer licenses get the watermark image and its fit, position and repeat
		// settings. When the license service is unavailable, the exception is swallowed and the
		// graph is left as it was.
		try {
			LicenseService lic = ServiceFactory.getLicenseService();
			if (lic.isDeveloper()) {
				URL safeURL = getClass().getClassLoader().getResource("watermark.png");
				String watermarkImgPath = safeURL.getFile();
				graph.put("background-image", watermarkImgPath);
				graph.put("background-fit", "xy");
				graph.put("background-transparent", false);
				graph.put("background-position", "0% 0%");
				graph.put("background-repeat", "false");
			}
		} catch (ServiceFactory.ServiceNotAvailableException e) {
			
		}

	}
	/**
	 * Builds the graph map from the resolved style and the attributes set on this chart,
	 * and adds it to the graphset of the given config.
	 * 
	 * @param jsonConfig
	 * @param isThemeDefined
	 * @return the merged graph
	 * @throws FileNotFoundException 
	 */
	public Map<String, Object> mergeJSON(Map jsonConfig, boolean isThemeDefined) throws FileNotFoundException {
			
		// The caller's config must already hold a "graphset" list; the graph built here is
		// appended to it.
		List graphsetList = (List) jsonConfig.get("graphset");
		String derivedStyle = this.style;

		String derivedType = this.type;
		int scaleXSize = 0;
		
		// For html and flash, with neither a type nor a style nor a theme, the style name comes
		// from the series type. It is then mapped through chartTypes, e.g. a series type "curve"
		// gives the style "line". With a theme defined, derivedStyle can stay null.
		if(!isServerSideChart()) { // for flash and html
			if(type == null && derivedStyle == null) {
				if(isThemeDefined == false) {
					derivedStyle = deriveChartType(null, true);					
					String mappedType = getChartType(derivedStyle);
					if (mappedType != null) {
						// json styles are keyed on the existing chart types.
						derivedStyle = mappedType;
					}
				}
			}
		} else { // for png and jpg
			// Server-rendered png and jpg charts fall back to the "default" style when neither a
			// style nor a theme is given.
			if(derivedStyle == null) {
				if(isThemeDefined == false) {
					derivedStyle = "default";
				}
			}
		}
		// With no explicit type, the type comes from the series without touching any graph; it
		// stays null when there are no series or when a single series has no type.
		if (derivedType == null) { 
			derivedType = deriveChartType(null, true);
		}
		
		// Merge passed contents with style based graph
		StyleFileResolver styleResolver = new StyleFileResolver(derivedType, derivedStyle, isThemeDefined);
		// Read the XMl or JSON document
		Object style = styleResolver.readStyle();
		Object styleJSON = null;
		
		// An XML style cannot be used as the JSON base directly. A second resolver with the
		// explicit type and no style name supplies the JSON, and the XML document is applied on
		// top of it below through XMLToJSON.
		if ((style != null) && (style instanceof Document)) {
			styleJSON = JSONManipulator.deserializeJSON(new StyleFileResolver(this.type, null, isThemeDefined).readStyle());
		} else {
			styleJSON = JSONManipulator.deserializeJSON(style);
		}
		
		Map<String, Object> jsonMap = (Map) styleJSON;
		List<Map<String, Object>> graphset = (List) jsonMap.get("graphset");
		// Only the first graph of the style's graphset is used, and it joins the caller's graphset
		// before any attribute below is applied.
		Map<String, Object> graph = graphset.get(0);
		
		graphsetList.add(graph);

		if ((style != null) && (style instanceof Document)) {
			XMLToJSON xmlToJSON = null;
			try {
				xmlToJSON = new XMLToJSON((Document) style, graph);
				graph = xmlToJSON.convert();
				// The XML style decides 3D only when the caller never called setIs3D; this also
				// changes show3D for the steps below.
				if(show3D == -1) {
					setIs3D(xmlToJSON.isShow3D());
				}
			} catch (Exception e) {
				throw e;
			}			
		}
		
		
		// Process chart attributes directly defined at the cfchart level
		handleTitle(graph);

		// Example: type "horizontalbar" with show3D set maps to hbar and then to hbar3d, while a
		// type with no 3D form keeps its 2D name.
		handleShow3D(graph, show3D == 1, (type != null) ? type : (String) graph.get("type")); // Handle this before we deal with the shorter notation chart type i.e. pie, bar, etc.		
		handleShowLegend(graph);
		// Process chart attributes directly defined at the cfchart level that should be mapped using the ChartAttributeMapper
		mergeDirectChartingEngineAttributes(graph);
		if(graph.get("plot") != null) {
			Map plot = (Map)graph.get("plot");
			Object slice = plot.get("slice");
			// Numeric slice values pass unchecked; only a non-numeric slice is validated as a
			// string.
			if(slice != null && !(slice instanceof Number)) {
				InteractiveChartSet.validateAttrValue("slice", (String)slice);
			}
			if(graph.get("plot") != null && ((Map) (graph.get("plot"))).get("animation") != null) {
				handlePlotAnimation(graph);
			}
		}
		handleColor(graph, backgroundColor, "background-color");
		
		// Guarded so that plotarea and tooltip fragments are created only when a colour is
		// actually given, since retrieveMapFragment adds empty maps.
		if (dataBackgroundColor != null) {
			handleColor(retrieveMapFragment(graph, "plotarea"), dataBackgroundColor, "background-color");
		}
		
		if (tipBackgroundColor != null) {
			handleColor(retrieveMapFragment(graph, "tooltip"), tipBackgroundColor, "background-color");
		}
		handleURL(graph);

		handleMarker(graph);
		
		handleShowBorder(graph);
		
		handlePieSliceStyle(graph);
		
		handlePlaceStyle(graph);
		
		// A null font is a no-op inside handleFont; size, bold and italic need explicit checks
		// because their unset value is -1 rather than null.
		handleFont(graph, font, "font-family");
		
		if(fontSize != -1) {
			handleFont(graph, fontSize, "font-size");
		}
		
		if(fontBold != -1) {
			handleFont(graph, fontBold != 0 ? true : false, "bold");
		}

		if(fontItalic != -1 ) {
			handleFont(graph, fontItalic != 0 ? true : false, "italic");
		}
		// Runs after the font steps, so the foreground colour reaches the same title, tooltip,
		// scale, legend and value-box fragments, and also outlines the plot area.
		handleForegroundColor(graph, foreGroundColor, "color");

		// Process any child ChartSeries
		int seriesSize = seriesValueList.size();
		for (int i = 0; i < seriesSize; i++) {
			merge(graph, seriesValueList.get(i), i, seriesSize, isThemeDefined);
		}

		// Runs after the series are merged, so the currency format is written over whatever
		// format, text and tooltip-text the series step left behind.
		if (labelFormat != null) {
			handleLabelFormat(graph);
		}

		// The type isn't so easy to deal with.
		deriveChartType(graph, false);
		// For box plots whose style has an empty scale-x values list, the series keys become the x
		// values; this has to happen before mergeAxisValues, which reads xaxisvalues.
		if(
			("boxplot".equalsIgnoreCase((String)graph.get("type"))) 
			|| ("hboxplot".equalsIgnoreCase((String)graph.get("type")))  
		){
			handleScaleX(graph, seriesSize);
		}
		// Rolling with bar3d as default if show3D = true, and bar otherwise
		graph.putIfAbsent("type",(show3D == 1) ? "bar3d" : "bar");

		// The plethora of x,y y-value, x and z data
		if (getItemColumn() != null) {
			// Reads the rows of the ResultSet into itemList, which mergeAxisValues needs just below.
			processItemQueryData();
		}
		// This is where we construct the axisValues.
		mergeAxisValues(graph);

		// Piano charts label scale-y with the series labels, replacing any scale-y values that
		// mergeAxisValues wrote from setyaxisvalues.
		if ("piano".equalsIgnoreCase(getChartType(graph))) {
			constructAxisForPianoChart(graph, this.seriesValueList);
		}
		if(isServerSideChart()) {
			setUpWatermark(graph);
		}
		// Runs last, so a series is dropped only if nothing above gave it text, values, dataBox or
		// dataOutlier.
		removeEmptySeries((ArrayList<Map<String, Object>>) graph.get("series"));

		return graph;
	}

	/**
	 * Of the valid label formats, only "currency" (in any case) changes the graph here; number,
	 * percent and date leave it as the style built it.
	 */
	private void handleLabelFormat(Map<String, Object> graph) {
		if (labelFormat.equalsIgnoreCase("currency")) {
			handleCurrencyLabelFormat(graph);
		}

	}

	/**
	 * Requires the graph to already hold scale-y and plot maps, and a plot value-box when a pie
	 * slice style is set, because none of them is created here. The format puts the locale symbol
	 * before or after the %v value token, e.g. "$%v" for a prefix locale.
	 */
	private void handleCurrencyLabelFormat(Map<String, Object> graph) {

		Map<String, Object> scaley = (Map) graph.get("scale-y");
		Map<String, Object> plot = (Map) graph.get("plot");
		Map<String, Object> value_box = (Map) plot.get("value-box");
		String currencyFormat = null;
		
		if (IS_CURRENCY_SYMBOL_PREFIX) {
			currencyFormat = CURRENCY_SYMBOL + "%v";
		} else {
			currencyFormat = "%v" + CURRENCY_SYMBOL;
		}

		formatCurrencyData(scaley, "format", currencyFormat);
		if (pieSliceStyle != null) {
			formatCurrencyData(value_box, "text", currencyFormat);
		}
		formatCurrencyData(plot, "tooltip-text", currencyFormat);

	}

	/**
	 * Multiplies each numeric series value by 100 and drops null and non-numeric items, so [0.25,
	 * "x", 0.5] becomes [25.0, 50.0]. Dropping items shifts the positions of the values after
	 * them.
	 */
	private void handlePercentLabelFormat(Map<String, Object> graph) {

		Map<String, Object> scaley = (Map) graph.get("scale-y");
		Map<String, Object> plot = (Map) graph.get("plot");
		Map<String, Object> value_box = (Map) plot.get("value-box");
		Optional<List<Map<String, Object>>> optionalSeriesList = Optional.ofNullable((List<Map<String, Object>>) graph.get("series"));
		optionalSeriesList.ifPresent(seriesList -> 
			seriesList.stream().filter(series -> series.containsKey("values")).forEach(series -> {
					List<Object> valueList = (List) series.get("values");
					List<Double> newValueList = valueList.stream().filter(item -> item != null && item instanceof Number)
							.map(item -> ((Number) item).doubleValue() * 100).collect(Collectors.toList());
					series.put("values", newValueList);
				}
			)
		);
		
		formatPercentData(scaley, "format");
		if (pieSliceStyle != null) {
			formatPercentData(value_box, "text");
		}
		formatPercentData(plot, "tooltip-text");
	}

	/**
	 * The format is always overwritten, while a thousands separator already in the map is kept.
	 */
	private void formatPercentData(Map<String, Object> map, String format) {

		map.put(format, "%v%");
		map.putIfAbsent("thousands-separator", THOUSAND_SEPARATOR_VALUE);
	}

	/**
	 * The format and negation style are always overwritten; decimals and the two separators are
	 * set only where the style left them absent, defaulting to 2 decimals and the locale's
	 * separators.
	 */
	private void formatCurrencyData(Map<String, Object> map, String format, String currency) {
				
		map.put(format, currency);
		map.put("negation", "currency");
		map.putIfAbsent("decimals", "2");
		map.putIfAbsent("decimals-separator", DECIMAL_SEPARATOR_VALUE);
		map.putIfAbsent("thousands-separator", THOUSAND_SEPARATOR_VALUE);
		
	}

	/**
	 * A series is kept if it has any of the four data keys. Removal goes through the iterator so
	 * the list can be changed while it is walked.
	 */
	private void removeEmptySeries(ArrayList<Map<String, Object>> seriesList) {
		if (seriesList != null) {
			Iterator<Map<String, Object>> seriesIterator = seriesList.iterator();
			while (seriesIterator.hasNext()) {
				Map series = seriesIterator.next();
				if (series.get("text") == null && series.get("values") == null && series.get("dataBox") == null && series.get("dataOutlier") == null) {
					seriesIterator.remove();
				}
			}
		}

	}

	/**
	 * Rewrites the stored url, turning the cfchart tokens into the engine's %v, %k and %t without
	 * regard to case. Example: "detail.cfm?v=$value$&s=$SeriesLabel$" becomes
	 * "detail.cfm?v=%v&s=%t". Because the field itself changes, a second call finds no tokens
	 * left.
	 */
	private void handleURL(Map<String, Object> graph) {
		if(this.url == null)
			return;
		
		this.url = this.url.replaceAll("(?i)\\$VALUE\\$", "%v");
		this.url = this.url.replaceAll("(?i)\\$ITEMLABEL\\$", "%k");
		this.url = this.url.replaceAll("(?i)\\$SERIESLABEL\\$", "%t");
		Map<String, Object> plot = retrieveMapFragment(graph,"plot");
		plot.put("url",this.url);
		plot.put("target","_self");
	}

	/**
	 * Produces one scale-y value per series, in series order, including null labels.
	 */
	private void constructAxisForPianoChart(Map<String, Object> graph, List<ChartSeries> seriesValueList) {
		int seriesSize = seriesValueList.size();
		List<Object> axisValues = new ArrayList<>();
		for (int i = 0; i < seriesSize; i++) {
			ChartSeries series = seriesValueList.get(i);
			axisValues.add(series.getLabel());
		}
		Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
		scaley.put("values", axisValues);
	}

	/**
	 * Three cases. A non-empty title string sets only the text and keeps the style's other title
	 * settings. Otherwise a title map replaces the whole title. Otherwise a style title with
	 * missing or empty text is removed.
	 */
	private void handleTitle(Map<String, Object> graph) {
		if ((this.title != null) && (this.title.length() != 0)) {
			Map<String, String> title = (Map) graph.get("title");
			if (title == null) {
				title =  new HashMap<>();
				graph.put("title", title);
			}
			title.put("text", this.title);
		} else if (this.titleMap != null) {
			graph.put("title", this.titleMap);
		} else {
			Map<String, String> title = (Map) graph.get("title");
			if (title != null) {
				Object titleText = title.get("text");
				if ((titleText == null) || (titleText.toString().length() == 0)) {
					graph.remove("title");
				}
			}
		}
	}

	/**
	 * Most maps given through the setters replace the style's fragment of the same name wholesale
	 * rather than merging into it. The axis maps are passed through ChartAttributeMapper for their
	 * engine names.
	 */
	private void mergeDirectChartingEngineAttributes(Map<String, Object> graph) {
		if (this.legend != null && this.showLegend != 0) {
			graph.put("legend", this.legend);
		}
		if (this.aspect3d != null) {
			handleSingleLevelMappedAttributes(graph, this.aspect3d, "aspect3d");
		}
		if (this.alpha != -1.0D) {
			graph.put("alpha", Double.valueOf(this.alpha));
		}
		if (this.scaleR != null) { 
			graph.put("scaleR", this.scaleR);
		}
		
		if (this.plot != null) { 
			graph.put("plot", this.plot);
		}
		
		if(this.options != null) {
			graph.put("options", this.options);
		}
		if (this.plotarea != null) { 
			graph.put("plotarea", this.plotarea);
		}
		if (this.preview != null) { 
			graph.put("preview", this.preview);
		}
		
		if (this.xaxis != null) { 
			// The values list is converted to numbers and written back into the caller's own axis
			// map before it is placed in the graph.
			List<Object> valueList = (List) this.xaxis.get("values");
			this.xaxis.put("values", convertToNumberForList(valueList));
			handleSingleLevelMappedAttributes(graph, this.xaxis, "xaxis");
		}
		
		if (this.yaxis != null) { 
			List<Object> valueList = (List) this.yaxis.get("values");
			this.yaxis.put("values", convertToNumberForList(valueList));
			
			handleSingleLevelMappedAttributes(graph, this.yaxis, "yaxis");
		}
		
		if (this.xaxis2 != null) { 
			List<Object> valueList = (List) this.xaxis2.get("values");
			this.xaxis2.put("values", convertToNumberForList(valueList));
			handleSingleLevelMappedAttributes(graph, this.xaxis2, "xaxis2");
			// The second x-axis triggers automatic scales only when setScales was called;
			// handleScales further down writes the same plot "scales" key.
			autoCalculateScalesY(graph);
		}
		
		if (this.yaxis2 != null) {
			List<Object> valueList = (List) this.yaxis2.get("values");
			this.yaxis2.put("values", convertToNumberForList(valueList));
			handleSingleLevelMappedAttributes(graph, this.yaxis2, "yaxis2");
			autoCalculateScalesX(graph);
		}
		
		if (this.tooltip != null) { 
			graph.put("tooltip", this.tooltip);
		}
		
		if (this.zoom != null) { 
			graph.put("zoom", this.zoom);
		}
		if (this.refresh != null) {
			graph.put("refresh", this.refresh);
		}
		if (this.labels != null) { 
			graph.put("labels", this.labels);
		}
		
		handleDoubleLevelMappedAttributes(graph, this.background, "background");
		handleDoubleLevelMappedAttributes(graph, this.border, "border");

		handleDoubleLevelMappedAttributes(graph, this.fill, "fill");

		// A map turns bevel on and maps each of its keys. Any other value is cast to a boolean,
		// and a value that cannot be cast leaves the style's bevel unchanged.
		if (this.bevel instanceof Map) {
			graph.put("bevel", true);
			handleDoubleLevelMappedAttributes(graph, (Map)this.bevel, "bevel");
		} else if (this.bevel != null) {
			try {
				graph.put("bevel", Cast._boolean(this.bevel));
			} catch (Exception ise) {
				// boolean conversion will throw an exception.
			}
		}
		if (this.crosshair != null) {
			handleSingleLevelMappedAttributes(graph, this.crosshair, "crosshair");
		}
		if (this.arrows != null) { 
			graph.put("arrows", this.arrows);
		}

		if (this.scales != null) {
			handleScales(graph, this.scales, false);
		}
		if (this.x != null) { 
			graph.put("x", this.x);
		}
		if (this.y != null) { 
			graph.put("y", this.y);
		}
		if (this.height != null) { 
			graph.put("height", this.height);
		}
		if (this.width != null) { 
			graph.put("width", this.width);
		}
		if (this.urlData != null) { 
			graph.put("urlData", this.urlData);
		}
	}

	/**
	 * All or nothing. If ChartSeries._convertToNumber throws for any item, the original list is
	 * returned untouched, so a list holding one label among numbers stays as given. A null list
	 * gives null, and an empty list gives a new empty list.
	 */
	private List convertToNumberForList(List list) {
		if (list == null) {
			return null;
		}
		List<Object> convertedList = new ArrayList<>();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Object aItem = iterator.next();
			try {
				convertedList.add(ChartSeries._convertToNumber(aItem));
			} catch (Exception ex) {
				// not every item is numeric - keep the original list
				return list;
			}
		}
		return convertedList;
	}

	/**
	 * The scales string must hold exactly two comma-separated axis names, otherwise
	 * ScalesValueException is thrown. Example: "x, Y2" becomes "scale-x,scale-y-2". It is written
	 * into the given map itself when series is true, else into its plot fragment.
	 */
	static void handleScales(Map<String, Object> graph, String scales, boolean series) {

		List<String> scalesList = ListFunc.ListToArray(scales, ",");
		if (scalesList.size() != 2) {

			throw new ScalesValueException(scales);
		}

		String axis1 = scalesList.get(0).toLowerCase().trim();
		String axis2 = scalesList.get(1).toLowerCase().trim();
		String scale1 = resolveAxis(axis1);
		String scale2 = resolveAxis(axis2);
		Map<String, Object> scalesParent = null;

		if (series) {
			scalesParent = graph;
		} else {
			scalesParent = retrieveMapFragment(graph, "plot");
		}
		scalesParent.put("scales", scale1 + "," + scale2);

	}

	/**
	 * Used when a second x-axis is given: pairs scale-x-2 with the primary y scale if any y-axis
	 * data was set, otherwise with scale-y-2 if a second y-axis map exists. Nothing happens unless
	 * setScales was called.
	 */
	private void autoCalculateScalesY(Map<String, Object> graph) {
		if (this.scales != null) {
			Map<String, Object> plot = retrieveMapFragment(graph, "plot");
			if (this.yaxis != null || this.yaxisvalues != null) {
				plot.put("scales", "scale-x-2,scale-y");
			} else {
				if (this.yaxis2 != null) {
					plot.put("scales", "scale-x-2,scale-y-2");
				}
			}
		}
	}

	/**
	 * Mirror of autoCalculateScalesY for a second y-axis: pairs scale-y-2 with the primary x scale
	 * when x-axis data exists, else with scale-x-2.
	 */
	private void autoCalculateScalesX(Map<String, Object> graph) {
		if (this.scales != null) {
			Map<String, Object> plot = retrieveMapFragment(graph, "plot");
			if (this.xaxis != null || this.xaxisvalues != null) {
				plot.put("scales", "scale-x,scale-y-2");
			} else {
				if (this.xaxis2 != null) {
					plot.put("scales", "scale-x-2,scale-y-2");
				}
			}
		}
	}

	/**
	 * Order matters. "xaxis2" does not end with "xaxis", so it falls through to the third test and
	 * gives scale-x-2, and "yaxis2" reaches the fourth and gives scale-y-2. Unrecognised names
	 * such as "scale-k" are returned unchanged.
	 */
	private static String resolveAxis(String axis) {

		if (axis.equalsIgnoreCase("x") || axis.endsWith("xaxis")) {
			return "scale-x";
		}
		if (axis.equalsIgnoreCase("y") || axis.endsWith("yaxis")) {
			return "scale-y";
		}
		if (axis.endsWith("x-2") || axis.endsWith("x2") || axis.endsWith("xaxis2")) {
			return "scale-x-2";
		}
		if (axis.endsWith("y-2") || axis.endsWith("y2") || axis.endsWith("yaxis2")) {
			return "scale-y-2";
		}
		return axis;
	}

	/**
	 * The whole value is stored under the engine name from ChartAttributeMapper, or under the
	 * cfchart name when the mapper has none.
	 */
	static void handleSingleLevelMappedAttributes(Map<String, Object> graph, Object attributeValue, String attributeName) {
		if (attributeValue == null) {
			return;
		}
		String mappedName = ChartAttributeMapper.getChartEngineAttributeName(new String[] { attributeName });
		if (mappedName != null) {
			graph.put(mappedName, attributeValue);
		} else {
			graph.put(attributeName, attributeValue);
		}
	}

	/**
	 * Each key is mapped as the pair (attributeName, key). Keys with no mapping and null values
	 * are skipped. A value whose key contains "color" and that lacks a leading "#" is converted
	 * with ChartSeries.toHexColor, e.g. a background "color" entry.
	 */
	static void handleDoubleLevelMappedAttributes(Map<String, Object> graph, Map attributeMap, String attributeName) {
		if (attributeMap == null) {
			return;
		}
		Iterator iterator = attributeMap.keySet().iterator();
		for (;;) {
			if (!iterator.hasNext()) {
				return;
			}
			String key = (String) iterator.next();
			String mappedName = ChartAttributeMapper.getChartEngineAttributeName(new String[] { attributeName, key });
			if (mappedName != null) {
				String value = Cast._String(attributeMap.get(key));
				if(value != null) {
					if(key.indexOf("color") != -1 && value != null && value.startsWith("#") == false) {
						value = ChartSeries.toHexColor(value);
					}
					graph.put(mappedName, value);
				}
			}
		}
	}

	/**
	 * Writes one font attribute into every text-bearing fragment. Tooltip, both scales with their
	 * item and label, plot and value-box are created when missing. Title and legend item are only
	 * updated if already present, so a font never brings a title or legend into existence.
	 */
	static void handleFont(Map<String, Object> graph, Object attributeValue, String attributeName) {
		if (attributeValue == null) {
			return;
		}
		Map<String, Object> title = retrieveMapFragment(graph, "title", false);
		Map<String, Object> tooltip = retrieveMapFragment(graph, "tooltip");

		Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
		Map<String, Object> scaleXItem = retrieveMapFragment(scalex, "item");
		Map<String, Object> scaleXLabel = retrieveMapFragment(scalex, "label");

		Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
		Map<String, Object> scaleYItem = retrieveMapFragment(scaley, "item");
		Map<String, Object> scaleYLabel = retrieveMapFragment(scaley, "label");
		
		Map<String, Object> legend = retrieveMapFragment(graph, "legend", false);
		Map<String, Object> legendItem = legend == null ? null : retrieveMapFragment(legend, "item", false);
		
		Map<String, Object> plot = retrieveMapFragment(graph, "plot");
		Map<String, Object> valueBox = retrieveMapFragment(plot,"value-box", false);
		boolean valueBoxExists = false;
		if(valueBox != null) {
			valueBoxExists = true;
		} else {
			// A value-box created here also gets text set to an empty string, while an existing
			// one keeps its text.
			valueBox = retrieveMapFragment(plot, "value-box", true);
		}
		if (title != null) {
			title.put(attributeName, attributeValue);
		}
		tooltip.put(attributeName, attributeValue);
		scalex.put(attributeName, attributeValue);
		scaleXItem.put(attributeName, attributeValue);
		scaleXLabel.put(attributeName, attributeValue);
		scaley.put(attributeName, attributeValue);
		scaleYItem.put(attributeName, attributeValue);
		scaleYLabel.put(attributeName, attributeValue);
		// only add legendItem if legend is available.
		if(legendItem != null) {
			legendItem.put(attributeName, attributeValue);
		}
		valueBox.put(attributeName, attributeValue);
		if(!valueBoxExists) {
			valueBox.put("text", "");
		}
	}

	/**
	 * The colour is made hex once here, then reused for the font colour of all text fragments and
	 * for the plot-area and axis outlines.
	 */
	static void handleForegroundColor(Map<String, Object> graph, String attributeValue, String attributeName) {
		if (attributeValue == null) {
			return;
		}
		if (attributeValue.startsWith("#") == false) {
			// convert to hex
			attributeValue = ChartSeries.toHexColor(attributeValue);
		}
		handleFont(graph, attributeValue, attributeName);
		handlePlotAreaOutline(graph, attributeValue);
	}

	/**
	 * Unlike handleForegroundColor, this creates the title, legend and legend item when missing.
	 * It outlines the plot map itself with a border rather than touching the plot area and axes.
	 */
	static void handleXMLForegroundColor(Map<String, Object> graph, String attributeValue, String attributeName) {
		if(attributeValue == null) {
			return;
		}
		if (attributeValue.startsWith("#") == false) {
			// convert to hex
			attributeValue = ChartSeries.toHexColor(attributeValue);
		}
		Map<String, Object> title = retrieveMapFragment(graph, "title");
		Map<String, Object> legend = retrieveMapFragment(graph, "legend");
		Map<String, Object> legendItem = retrieveMapFragment(legend, "item");
		Map<String, Object> plot = retrieveMapFragment(graph, "plot");
		Map<String, Object> valueBox = retrieveMapFragment(plot,"value-box", false);
		boolean valueBoxExists = false;
		if(valueBox != null) {
			valueBoxExists = true;
		} else {
			valueBox = retrieveMapFragment(plot, "value-box", true);
		}
			
		title.put(attributeName, attributeValue);
		legendItem.put(attributeName, attributeValue);
		valueBox.put(attributeName, attributeValue);
		if(!valueBoxExists) {
			valueBox.put("text", "");
		}
		handleOutline(retrieveMapFragment(graph, "plot"), attributeValue);
	}

	/**
	 * The plot area always gets a 1-pixel border. The axes are coloured only when the graph
	 * already has scale-x or scale-y, so a chart without scales gains no empty scale fragments
	 * here.
	 */
	static void handlePlotAreaOutline(Map<String, Object> graph, String color) {
		if (color == null) {
			return;
		}
		Map<String, Object> plotarea = retrieveMapFragment(graph, "plotarea");
		plotarea.put("border-width", "1");
		handleColor(plotarea, color, "border-color");
		
		if(graph.containsKey("scale-x")) {
			Map<String, Object> scaleX = retrieveMapFragment(graph, "scale-x");
			scaleX.put("line-width", "1");
			handleColor(scaleX, color, "line-color");
			Map<String, Object> scaleXTick = retrieveMapFragment(scaleX,"tick");
			scaleXTick.put("line-width", "1");
			handleColor(scaleXTick, color, "line-color");
	
			Map<String, Object> scaleXItem = retrieveMapFragment(scaleX, "item");
			Map<String, Object> scaleXLabel = retrieveMapFragment(scaleX, "label");
			
			scaleX.put("color", color);
			scaleXItem.put("color", color);
			scaleXLabel.put("color", color);
		}
		if(graph.containsKey("scale-y")) {
			Map<String, Object> scaleY = retrieveMapFragment(graph, "scale-y");
			scaleY.put("line-width", "1");
			handleColor(scaleY, color, "line-color");
			Map<String, Object> scaleYTick = retrieveMapFragment(scaleY,"tick");
			scaleYTick.put("line-width", "1");
			handleColor(scaleYTick, color, "line-color");
	
			Map<String, Object> scaleYItem = retrieveMapFragment(scaleY, "item");
			Map<String, Object> scaleYLabel = retrieveMapFragment(scaleY,"label");
			
			scaleY.put("color", color);
			scaleYItem.put("color", color);
			scaleYLabel.put("color", color);
		}
	}

	/**
	 * Writes border-width as the integer 1, whereas handlePlotAreaOutline uses the string "1".
	 */
	static void handleOutline(Map<String, Object> graph, String color) {
		if (color == null) {
			return;
		}
		graph.put("border-width", 1);
		handleColor(graph, color, "border-color");
	}

	/**
	 * Null leaves the map untouched; a value already starting with "#" is stored as given.
	 */
	static void handleColor(Map<String, Object> graph, String color, String attributeName) {
		if (color == null) {
			return;
		}

		if (!color.startsWith("#")) {
			color = ChartSeries.toHexColor(color);
		}
		graph.put(attributeName, color);
	}

	/**
	 * The plot marker is always handled, even with no markers map. Axis markers are added only
	 * when a markers map exists and showScaleMarkers is unset or true; each key goes to the
	 * fragment resolveAxis names, e.g. "yaxis2" to scale-y-2.
	 */
	private void handleMarker(Map<String, Object> graph) {
		// We need to deal with the "scale" fragments.
		handlePlotMarker(graph);

		if (this.markers == null) {
			return;
		}
		if (this.showScaleMarkers != 0) {
			if (this.markers.get("xaxis") != null) {
				retrieveMapFragment(graph, resolveAxis("xaxis")).put("markers", this.markers.get("xaxis"));
			}
			if (this.markers.get("xaxis2") != null) {
				retrieveMapFragment(graph, resolveAxis("xaxis2")).put("markers", this.markers.get("xaxis2"));
			}
			if (this.markers.get("yaxis") != null) {
				retrieveMapFragment(graph, resolveAxis("yaxis")).put("markers", this.markers.get("yaxis"));
			}
			if (this.markers.get("yaxis2") != null) {
				retrieveMapFragment(graph, resolveAxis("yaxis2")).put("markers", this.markers.get("yaxis2"));
			}
			if (this.markers.get("scaleR") != null) {
				retrieveMapFragment(graph, "scaleR").put("markers", this.markers.get("scaleR"));
			}
		}
	}

	/**
	 * A "plot" entry in the markers map replaces the style's marker map entirely. showMarkers
	 * false and markerSize are then applied to whichever map is in use, including the caller's own
	 * map.
	 */
	private void handlePlotMarker(Map<String, Object> graph) {
		Map<String, Object> plot = retrieveMapFragment(graph, "plot");
		Map<String, Object> marker = retrieveMapFragment(plot,"marker");
		if (this.markers != null) {
			if (this.markers.get("plot") != null) {
				marker = (Map) this.markers.get("plot");
			}
		}
		if (this.showMarkers == 0) {
			marker.put("type", "none");
		}
		if (this.markerSize != -1) {
			marker.put("size", Integer.valueOf(this.markerSize));
		}
		plot.put("marker", marker);
	}

	/**
	 * True forces a border width of 2; false removes any border width the style set; unset leaves
	 * it alone.
	 */
	private void handleShowBorder(Map<String, Object> graph) {
		if (this.showBorder == -1) {
			return;
		}
		if (this.showBorder == 1) {
			graph.put("border-width", 2);
		} else if (this.showBorder == 0) {
			graph.remove("border-width");
		}
	}

	/**
	 * Only "sliced" changes the graph, offsetting the slices by 5; the style is stored
	 * lower-cased, so the comparison always sees lower case.
	 */
	private void handlePieSliceStyle(Map<String, Object> graph) {
		if (pieSliceStyle == null) {
			return;
		}
		if (pieSliceStyle.equalsIgnoreCase("sliced")) {
			Map<String, Object> plot = retrieveMapFragment(graph, "plot");
			plot.put("offset", 5);
		}
	}

	/**
	 * "stacked" stacks the series; "percent" stacks them as shares of 100%; any other place style
	 * leaves the graph unchanged.
	 */
	private void handlePlaceStyle(Map<String, Object> graph) {
		if (placeStyle == null) {
			return;
		}
		if (placeStyle.equalsIgnoreCase("stacked")) {
			graph.put("stacked", true);
		} else if (placeStyle.equalsIgnoreCase("percent")) {
			graph.put("stacked", true);
			graph.put("stack-type", "100%");
		}
	}

	/**
	 * True forces a legend with visible "true"; false removes it. Any legend still present is then
	 * checked: one whose visible casts to false is removed, e.g. a style legend with visible false
	 * and no setHasLegend call. Otherwise it gets adjust-layout. If visible cannot be cast, both
	 * exceptions are swallowed and the legend stays without adjust-layout.
	 */
	private void handleShowLegend(Map<String, Object> graph) {
		if (this.showLegend == 1) {
			Object legend = graph.get("legend");
			// We need to construct just putting in a visible tag.
			if (legend == null) {
				legend = new HashMap<>(1);
				graph.put("legend", legend);
			}
			((Map) legend).put("visible", "true");
		} else if (this.showLegend == 0) {
			graph.remove("legend");
		}
		Map legend = (Map) graph.get("legend");
		if (legend != null) {
			try {
				if (legend.containsKey("visible") && !Cast._boolean(legend.get("visible"))) {
					graph.remove("legend");
				} else {
					legend.put("adjust-layout", (this.adjustLayout == 1) ? true : false);
				}
			} catch (Cast.BooleanConversionException ise) {
			} catch (Cast.BooleanStringConversionException bcse) {
			}
		}
	}

	/**
	 * Replaces the cfchart animation map with the engine's form from ChartAttributeMapper;
	 * mergeJSON calls this only when plot and its animation exist.
	 */
	private void handlePlotAnimation(Map<String, Object> graph) {
		Map<String, Object> plot = (Map) graph.get("plot");

		plot.put("animation", ChartAttributeMapper.getAnimation((Map) plot.get("animation")));
		graph.put("plot", plot);
	}

	/**
	 * Acts only when the style's scale-x holds an empty values list. It then takes each series key
	 * in series order as an x value, replacing any list given to setxaxisvalues.
	 */
	private void handleScaleX(Map<String, Object> graph, int seriesSize) {
		if (graph.containsKey("scale-x") &&
		((Map)graph.get("scale-x")).containsKey("values") && 
		((List)((Map)graph.get("scale-x")).get("values")).isEmpty()) {
		List scaleXVal = new ArrayList<>();
		for (int i = 0; i < seriesSize; i++) {
			scaleXVal.add(seriesValueList.get(i).getKey());
		}
		this.setxaxisvalues(scaleXVal);
		}

	}

	/**
	 * Two modes. Quick mode only returns a type and never touches the graph, which may be null.
	 * Full mode writes the type into the graph, re-applies handleShow3D, and returns null.
	 */
	private String deriveChartType(Map<String, Object> graph, boolean determineTypeQuickly) {
		int seriesSize = this.seriesValueList.size();
		// With one series and no explicit type, quick mode returns that series' type even when it
		// is null, so the "bar" default below is never reached on this path.
		if ((seriesSize == 1) && this.type == null) {
			ChartSeries s = this.seriesValueList.get(0);
			String type = s.getChartType();
			if (determineTypeQuickly) {
				return type;
			} else {
				if (type != null) {
					graph.put("type", type);
				}
				handleShow3D(graph, show3D == 1, (this.type != null) ? this.type : (String) graph.get("type"));
			}
		}
		HashMap<String, String> types = new HashMap<>(4);
		for (int i = 0; i < seriesSize; i++) {
			ChartSeries s = this.seriesValueList.get(i);
			String type = s.getChartType();
			types.put(type, type);
		}
		String aType = null;
		// One distinct non-null series type is written first, but handleShow3D then writes the
		// explicit type when there is one. Example: explicit "bar" with every series "line" ends
		// as bar, or bar3d with show3D.
		if (types.size() == 1 && (aType = types.keySet().toArray(new String[0])[0]) != null) {
			if (determineTypeQuickly) {
				return aType;
			}
			graph.put("type", aType);

			handleShow3D(graph, show3D == 1, (this.type != null) ? this.type : (String) graph.get("type"));
		}
		// The else branches run only when every series has a null type, i.e. types is exactly
		// {null}; then the chart falls back to bar. The empty branch covers every other case.
		if (types.size() != 1 || !types.containsKey(null)) {
		} else if (determineTypeQuickly) {
			return "bar";
		} else {
			graph.put("type", "bar");

			handleShow3D(graph, show3D == 1, (this.type != null) ? this.type : (String) graph.get("type"));
		}

		// Quick mode returns the first non-null type in HashMap order, which is unspecified. Full
		// mode overrides even an explicit type. Example: explicit "hbar" with series {hbar, null}
		// drops the null and gives "hmixed", while series {bar, line} give "mixed".
		if (types.size() > 1) {
			if(determineTypeQuickly) {
				for(String type : types.keySet()) {
					if(type != null) {
						return type;
					}
				}
			}
			if (hmixedChartList.contains(this.type) && types.containsKey(null)) {
				types.remove(null);
			}
			if(types.keySet().stream().allMatch(hmixedChartList::contains)) {
				graph.put("type", "hmixed");
			} else {
				graph.put("type", "mixed");
			}
		}

		// Feeble Optimizations
		types = null;
		return null;
	}

	/**
	 * A null type is a no-op. Known names are mapped, and with show3D their 3D form is used when
	 * chartTypes has one, e.g. "horizontalbar" to hbar to hbar3d. "scatter" has no "scatter3d" key
	 * and stays scatter. Unknown names such as "mixed" are written as given.
	 */
	static void handleShow3D(Map<String, Object> map, boolean show3D, String type) {
		if (type == null) {
			return;
		}
		String cType = chartTypes.get(type);
		if (cType != null) {
			if (show3D) {
				String chart3dType = chartTypes.get(cType + "3d");
				if (chart3dType != null) {
					map.put("type", chart3dType);
					return;
				}
			}
			map.put("type", cType);
			return;
		}
		map.put("type", type);
		return;
	}

	/**
	 * Passes the caller's original type string, before it was lower-cased or de-aliased, together
	 * with the union of all series item lists.
	 */
	public void merge(Map<String, Object> graph, ChartSeries chartSeries, int seriesNum, int size, boolean isThemeDefined) {
		chartSeries.mergeSeries(seriesNum, graph, size, (String) graph.get("type"), this.originalType, getFullItemList(), isThemeDefined);
	}

	/**
	 * Union of the series item lists in first-seen order without duplicates, e.g. [Q1, Q2] and
	 * [Q2, Q3] give [Q1, Q2, Q3]; series with a null item list are skipped.
	 */
	private List<String> getFullItemList() {
		List<String> itemsFullList = new ArrayList<String>();
		for (int i = 0; i < this.seriesValueList.size(); i++) {
			List<String> items = this.seriesValueList.get(i).getItemList();
			if (items != null) {
				for (String item : items) {
					if (itemsFullList.contains(item) == false)
						itemsFullList.add(item);
				}
			}
		}
		return itemsFullList;
	}

	/**
	 * Axis values come from the first sources that apply. A query item column fills the relevant
	 * axis for non-pie charts, and explicit x values then fill scale-x. An x-axis map with values
	 * only counts as set. When none applies, pie charts get "scale" values and other charts get
	 * the full item list. Titles, gridlines and y bounds follow.
	 */
	public void mergeAxisValues(Map<String, Object> graph) {
		boolean axisSet = false;

		// Relies on processItemQueryData having filled itemList first, as mergeJSON does; a null
		// itemList writes null values.
		if (getItemColumn() != null && getQuery() != null && !isPieChartFamily((String)graph.get("type"))) {
			Map<String, Object> scale = calculateRelevantAxis(graph);
			scale.put("values", convertToNumberForList(getItemList()));
			axisSet = true;
		}

		if (this.xaxisvalues != null) {
			Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
			scalex.put("values", convertToNumberForList(this.xaxisvalues));
			axisSet = true;
		}

		if (this.xaxis != null) {
			Object valueList = this.xaxis.get("values");
			if (valueList != null) {
				axisSet = true;
			}
		}

		if (axisSet == false) {
			String chartType = (String) graph.get("type");
			List<String> scaleItems = null;
			// The pie family check sees the type after deriveChartType, so a series-derived ring
			// or pie also takes this branch.
			if (isPieChartFamily(chartType)) {
				int seriesSize = this.seriesValueList.size();
				if (seriesSize == 1) {
					ChartSeries aSeries = this.seriesValueList.get(0);
					String label = aSeries.getLabel();
					if (label != null) {
						scaleItems = Arrays.asList(label);
					}
				} else {
					// With several series, the item list read from the query wins. Otherwise the
					// first series with a non-empty item list supplies the labels, and if none has
					// one the last series' list, possibly null, is used.
					if (this.itemList != null && this.itemList.size() > 0) {
						// use the item list
						scaleItems = this.itemList;
					} else {
						// Use the first item we find that has a list of valid items.
						for (int i = 0; i < this.seriesValueList.size(); i++) {
							scaleItems = this.seriesValueList.get(i).getItemList();
							if (scaleItems != null && scaleItems.size() > 0) {
								break;
							}
						}
					}
				}
				Map<String, Object> scale = retrieveMapFragment(graph, "scale");
				scale.put("values", convertToNumberForList(scaleItems));
			} else {
				Map<String, Object> scale = calculateRelevantAxis(graph);
				scale.put("values", convertToNumberForList(getFullItemList()));
			}
		}
		
		if (this.yaxisvalues != null) {
			Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
			scaley.put("values", convertToNumberForList(this.yaxisvalues));
		}

		if (this.xAxisTitle != null) {
			Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
			Map<String, Object> scaleXlabel = (Map) scalex.get("label");
			if (scaleXlabel == null) {
				scaleXlabel = new HashMap<>();
				scalex.put("label", scaleXlabel);
			}
			scaleXlabel.put("text", this.xAxisTitle);
		}
		if (this.yAxisTitle != null) {
			Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
			Map<String, Object> scaleYlabel = (Map) scaley.get("label");
			if (scaleYlabel == null) {
				scaleYlabel = new HashMap<>();
				scaley.put("label", scaleYlabel);
			}
			scaleYlabel.put("text", this.yAxisTitle);
		}
		if (this.showXGridlines != -1) {
			Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
			Map<String, Object> guide = retrieveMapFragment(scalex, "guide");
			
			// For the x axis, true sets both visible and line-width 1; for the y axis below, true
			// only sets line-width and leaves the style's visible value.
			if (this.showXGridlines == 1) {
				guide.put("visible", Boolean.valueOf(true));
				guide.put("line-width", Integer.valueOf(1));
			} else if (this.showXGridlines == 0) {
				guide.put("visible", Boolean.valueOf(false));
			}
		}
		if (this.showYGridlines != -1) {
			Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
			Map<String, Object> guide = retrieveMapFragment(scaley, "guide");
			if (this.showYGridlines == 1) {
				guide.put("line-width", Integer.valueOf(1));
			} else if (this.showYGridlines == 0) {
				guide.put("visible", Boolean.valueOf(false));
			}
		}		
		// The grid line count becomes the scale-y label limit, e.g. 5 gives max-labels 5, and the
		// y guide line width is set to 1.
		if (this.numGridLines != -1) {
			Map<String, Object> scaleY = retrieveMapFragment(graph, "scale-y");
			Map<String, Object> guide = retrieveMapFragment(scaleY, "guide");
			scaleY.put("max-labels",Integer.valueOf(this.numGridLines));
			guide.put("line-width", Integer.valueOf(1));
		}
		if (this.scaleFrom != -1.0D) {
			Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
			scaley.put("min-value", Double.valueOf(this.scaleFrom));
		}
		if (this.scaleTo != -1.0D) {
			Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
			scaley.put("max-value", Double.valueOf(this.scaleTo));
		}
	}

	
	/**
	 * scale-x is fetched first, so it is created in the graph even when radar (scale-k) or a pie
	 * type (scale) picks a different fragment. A funnel with exactly one series uses scale-y.
	 */
	private Map<String, Object> calculateRelevantAxis(Map<String, Object> graph) {
		String chartType = (String) graph.get("type");
		Map<String, Object> scale = retrieveMapFragment(graph, "scale-x");

		if("radar".equalsIgnoreCase(chartType)) {
			scale = retrieveMapFragment(graph, "scale-k");
		} else if(isPieChartFamily(chartType)) {
			scale = retrieveMapFragment(graph, "scale");
		} else if ((("vfunnel").equalsIgnoreCase(chartType)
		|| ("hfunnel").equalsIgnoreCase(chartType)
		|| ("funnel").equalsIgnoreCase(chartType))
		&& seriesValueList.size() == 1) {
			scale = retrieveMapFragment(graph, "scale-y");
		}
		return scale;
	}
	

	/**
	 * Walks a colon-separated path, creating each missing level. For example, "plot:value-box"
	 * returns graph.plot["value-box"] and creates plot and value-box as needed.
	 */
	static Map<String, Object> retrieveNestedMapFragment(Map<String, Object> graph, String elementTree) {

		Map<String, Object> map = null;
		String[] elements = elementTree.split(":");

		for (int i = 0; i < elements.length; i++) {

			map = (Map)graph.get(elements[i]);
			if (map == null) {
				map = new HashMap<>();
				graph.put(elements[i], map);
			}
			graph = map;
		}

		return map;
	}
	static Map<String, Object> retrieveMapFragment(Map<String, Object> graph, String element) {
		return retrieveMapFragment(graph, element, true);
	}
	
	/**
	 * With create false, a missing element returns null and the graph is left unchanged; with
	 * create true, a new empty map is stored under the element and returned.
	 */
	static Map<String, Object> retrieveMapFragment(Map<String, Object> graph, String element,  boolean create) {

		Map<String, Object> map = (Map)graph.get(element);
		if (map == null && create) {
			map = new HashMap<>();
			graph.put(element, map);
		}
		return map;
	}

	/**
	 * itemList is reset and the cursor rewound first, as the series may have read the query. A
	 * missing column or any SQL failure is rethrown wrapped in RuntimeWrapper. SQL NULLs are added
	 * as null.
	 */
	public void processItemQueryData() {
		this.itemList = new ArrayList<>();

		ResultSet query = getQuery();
		if (query != null) {
			try {
				int itemColumnIndex = query.findColumn(getItemColumn());
				query.beforeFirst();
				while (query.next()) {
					addItem(query.getString(itemColumnIndex));
				}
			} catch (Exception sqle) {
				throw new RuntimeWrapper(sqle);
			}
		}
		query = null;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleMap(Map titleMap) {
		this.titleMap = titleMap;
	}

	public void setItemColumn(String itemColumn) {
		this.itemColumn = itemColumn;
	}

	public String getItemColumn() {
		return this.itemColumn;
	}

	public List<String> getItemList() {
		return this.itemList;
	}

	public void addItem(String item) {
		this.itemList.add(item);
	}

	/**
	 * originalType keeps the caller's text unchanged. The stored type is lower-cased, checked
	 * against chartTypes, and de-aliased, e.g. "Cylinder" keeps originalType "Cylinder" and gets
	 * type "bar3d". An unknown name throws InvalidChartTypeException before either type field of
	 * the pair is final.
	 */
	public void setType(String type) {
		this.originalType = type;
		type = type.toLowerCase();
		if (!isValidChartType(type)) {
			throw new GraphCommon.InvalidChartTypeException(type);
		}
		this.type = handleOldChartTypes(type);
	}

	/**
	 * Expects lower-case input, since the switch is case-sensitive; names not listed come back
	 * unchanged, and a null type throws NullPointerException from the switch.
	 */
	public static String handleOldChartTypes(String type) {
		switch (type) {
		case "curve":
		case "step":
			return "line";
		case "cylinder":
		case "cone":
		case "pyramid":
		case "fbar3d":
			return "bar3d";
		case "column":
			return "horizontalbar";
		case "histogram":
		case "hist":
		case "fbar":
			return "bar";

		case "hfbar":
		case "hhistogram":
		case "hhist":
			return "hbar";
		case "hfbar3d":
			return "hbar3d";
		case "curvedarea":
		case "steppedarea":
			return "area";
		case "curvedarea3d":
		case "steppedarea3d":
			return "area3d";
		}
		return type;
	}

	@Override
	public void setXAxisTitle(String title) {
		this.xAxisTitle = title;
	}

	@Override
	public void setYAxisTitle(String title) {
		this.yAxisTitle = title;
	}

	/**
	 * Sets the flag from unset to 1 or 0; series added before this call keep the 3D state they
	 * were given in addChartSeries.
	 */
	@Override
	public void setIs3D(boolean show3d) { 
		if(show3d) {
			this.show3D = 1;
		} else {
			this.show3D = 0;
		}
	}

	@Override
	public void setHasLegend(boolean showLegend) {
		if (showLegend) {
			this.showLegend = 1;
		} else {
			this.showLegend = 0;
		}
	}

	public void setAdjustLayout(boolean adjustLayout) {
		if (adjustLayout) {
			this.adjustLayout = 1;
		} else {
			this.adjustLayout = 0;
		}
	}

	@Override
	public void setOuterColor(String color) {
		this.backgroundColor = color;
	}

	public void setLegend(Map<String, Object> legend) {
		this.legend = legend;
	}

	/**
	 * Validation depends on whether the chart is server-side, so setServerSideChart must be called
	 * before any of the height and width setters.
	 */
	@Override
	public void setGraphHeight(String graphHeight) {

		InteractiveChartSet.validateAttrValue("chartheight", graphHeight);
		InteractiveChartSet.validateDimensionFormat(this.isServerSideChart(), graphHeight);
		this.height = graphHeight;
	}

	@Override
	public void setGraphWidth(String graphWidth) {
		InteractiveChartSet.validateAttrValue("chartwidth", graphWidth);
		InteractiveChartSet.validateDimensionFormat(this.isServerSideChart(), graphWidth);
		this.width = graphWidth;
	}
	
	public void setHeight(String height) {
		InteractiveChartSet.validateAttrValue("height", height);
		InteractiveChartSet.validateDimensionFormat(this.isServerSideChart(), height);
		this.height = height;
	}

	public void setWidth(String width) {
		InteractiveChartSet.validateAttrValue("width", width);
		InteractiveChartSet.validateDimensionFormat(this.isServerSideChart(), width);
		this.width = width;
	}

	public void setAspect3d(Map<String, Integer> aspect3d) {
		this.aspect3d = aspect3d;
	}

	public void setScaleR(Map<String, Integer> scaleR) {
		this.scaleR = scaleR;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public void setPlot(Map<String, Object> plot) {
		this.plot = plot;
	}

	public void setPlotarea(Map<String, Object> plotarea) {
		this.plotarea = plotarea;
	}

	public void setPreview(Map<String, Object> preview) {
		this.preview = preview;
	}

	public void setXaxis(Map<String, Object> xaxis) {
		this.xaxis = xaxis;
	}

	public void setYaxis(Map<String, Object> yaxis) {
		this.yaxis = yaxis;
	}

	public void setTooltip(Map<String, Object> tooltip) {
		this.tooltip = tooltip;
	}

	public void setZoom(Map<String, Object> zoom) {
		this.zoom = zoom;
	}

	public void setLabels(List<Map<String, Object>> labels) {
		this.labels = labels;
	}

	public void setBackground(Map<String, String> background) {
		this.background = background;
	}

	public void setFill(Map<String, String> fill) {
		this.fill = fill;
	}

	public void setBorder(Map<String, String> border) {
		this.border = border;
	}

	public void setBevel(Object bevel) {
		this.bevel = bevel;
	}

	public void setCrosshair(Map<String, Object> crosshair) {
		this.crosshair = crosshair;
	}

	public void setArrows(List<Map<String, Object>> arrows) {
		this.arrows = arrows;
	}

	public void setxaxisvalues(List<Object> xaxisvalues) {
		this.xaxisvalues = xaxisvalues;
	}

	public void setyaxisvalues(List<Object> yaxisvalues) {
		this.yaxisvalues = yaxisvalues;
	}

	@Override
	public void setInnerColor(String color) {
		this.dataBackgroundColor = color;
	}

	@Override
	public void setForegroundColor(String color) {

	}

	@Override
	public void setShowBorder(boolean showBorder) {
		if (showBorder) {
			this.showBorder = 1;
		} else {
			this.showBorder = 0;
		}
	}

	public void setMarkers(Map markers) {
		this.markers = markers;
	}

	@Override
	public void setShowMarkers(boolean showMarkers) {
		if (showMarkers) {
			this.showMarkers = 1;
		} else {
			this.showMarkers = 0;
		}
	}

	@Override
	public void setShowScaleMarkers(boolean showScaleMarkers) {
		this.showScaleMarkers = (byte) (showScaleMarkers ? 1 : 0);
	}

	@Override
	public void setMarkerSize(int markerSize) {
		this.markerSize = markerSize;
	}

	@Override
	public void setPieSliceStyle(String style) {
		if (!Graph.isValidPieSliceStyle(style)) {
			throw new Graph.InvalidGraphPieSliceStyleException(style);
		} else {
			this.pieSliceStyle = style.toLowerCase();
		}
	}

	@Override
	public void setPlaceStyle(String placeStyle) throws GraphException {
		if (!Graph.isValidPlaceStyle(placeStyle.toLowerCase())) {
			throw new GraphCommon.InvalidPlaceStyleException(placeStyle);
		} else {
			this.placeStyle = placeStyle.toLowerCase();
		}
	}

	@Override
	public void setShowXGridlines(boolean showXGridlines) {
		if (showXGridlines) {
			this.showXGridlines = 1;
		} else {
			this.showXGridlines = 0;
		}
	}

	@Override
	public void setShowYGridlines(boolean showYGridlines) {
		if (showYGridlines) {
			this.showYGridlines = 1;
		} else {
			this.showYGridlines = 0;
		}
	}

	@Override
	public void setTipBackgroundColor(String color) {
		this.tipBackgroundColor = color;
	}

	@Override
	public void setTipStyle(String style) {
	}

	/**
	 * Blank or null URLs are ignored, keeping any earlier URL.
	 */
	@Override
	public void setUrl(String url) {
		if (url != null && url.trim().length() > 0) {
			this.url = url;
		}
	}

	@Override
	public void setXAxisType(String type) {
	}

	public void setXaxis2(Map<String, Object> xaxis2) {
		this.xaxis2 = xaxis2;
	}

	@Override
	public void setXOffset(double x) {
	}

	public void setYaxis2(Map<String, Object> yaxis2) {
		this.yaxis2 = yaxis2;
	}

	@Override
	public void setYAxisType(String type) {
	}

	@Override
	public void setYOffset(double y) {
	}

	public void setScales(String scales) {
		this.scales = scales;
	}

	@Override
	public void setScaleFrom(double scaleFrom) {
		this.scaleFrom = scaleFrom;
	}

	@Override
	public void setScaleTo(double scaleTo) {
		this.scaleTo = scaleTo;
	}
    
	@Override
    public String getFont() {
		return null;
	}
	@Override
    public void setFont(String font) {
		this.font = font;
	}

	/**
	 * Zero is accepted; only negative sizes are rejected, so the -1 unset mark cannot be set
	 * through here.
	 */
	@Override
	public void setFontSize(int fontSize) throws GraphException {
		if(fontSize < 0) {
			throw new Graph.InvalidChartingArgValueException("fontSize", fontSize + " which is negative", "positive");
		}
		this.fontSize = fontSize;
	}

	@Override
	public void setFontBold(boolean isFontBold) {

		if(isFontBold) {
			this.fontBold = 1;
		} else {
			this.fontBold = 0;
		}
	}

	@Override
	public void setFontItalic(boolean isFontItalic) {

		if(isFontItalic) {
			this.fontItalic = 1;
		} else {
			this.fontItalic = 0;
		}
	}

	@Override
	public void setForegroundNGridColor(String foregroundColor) {
		this.foreGroundColor = foregroundColor;

	}

	@Override
	public void setNumGridelines(int gridlines) {
		this.numGridLines = gridlines;
	}

	@Override
	public String getImageFormat() {
		return this.format;
	}

	@Override
	public String getGraphHeight() {
		return this.height;
	}

	@Override
	public String getGraphWidth() {
		return this.width;
	}

	@Override
	public void setRotated(boolean isRotated) {
	}

	/**
	 * The accepted set depends on isServerSideChart, so setServerSideChart must come first. The
	 * stored format is the lower-cased key, e.g. "PNG" becomes "png" on the server side, while
	 * "html" there throws InvalidServerImageFormatException.
	 */
	@Override
	public void setImageFormat(String format) throws GraphException {
		if (!isValidFormat(format, isServerSideChart())) {
			if(isServerSideChart()) {
				throw new InvalidServerImageFormatException(format);
			}
			throw new InvalidClientImageFormatException(format);
		}
		if(isServerSideChart()) {
			this.format = serverFormats.get(format.toLowerCase());
		} else {
			this.format = clientFormats.get(format.toLowerCase());
		}
	}

	/**
	 * Stored with the caller's casing; the check and handleLabelFormat both ignore case.
	 */
	@Override
	public void setLabelFormat(String labelFormat) {
		if (!isValidLabelFormat(labelFormat)) {
			throw new InvalidChartLabelFormatException(labelFormat);
		}
		this.labelFormat = labelFormat;
	}

	public boolean isValidLabelFormat(String labelFormat) {
		return _validLabelFormats.contains(labelFormat.toLowerCase());
	}

	public static class ScalesValueException extends ApplicationException {
		public String scales;

		ScalesValueException(String scales) {
			this.scales = scales;
		}
	}
	/**
	 * Declared as an inner, non-static class, so it is created from an InteractiveChart instance,
	 * as setLabelFormat does.
	 */
	public class InvalidChartLabelFormatException extends GraphException {
		
		private String _labelFormat;
		public InvalidChartLabelFormatException(String labelFormat) {
			this._labelFormat = labelFormat;
		}

		public String getLabelFormat() {
			return this._labelFormat;
		}
	}
	
	/**
	 * A null map is ignored. For a "full" refresh, the url is moved out of the caller's map into
	 * urlData, which mergeDirectChartingEngineAttributes writes as the graph's urlData. The key is
	 * removed even when it holds null. Other refresh types keep their url in the map.
	 */
	public void setRefresh(Map<String,Object> refresh) {
		if (refresh == null) {
			return;
		}
		this.refresh = refresh;
		Object type = refresh.get("type");
		if("full".equalsIgnoreCase((String)type)) {
			if(refresh.get("url") != null) {
				this.urlData = (String)refresh.get("url");
			}
			refresh.remove("url");
		}
	}
	
	
	
	public void setServerSideChart(boolean serverSide) {
		this.serverSideChart = serverSide;
	}
	public boolean isServerSideChart() {
		
		return this.serverSideChart;
	}
	public void setOptions(Map<String, Object> options) {
		this.options = options;
		
	}
	
	public boolean isValidFormat(String format, boolean isServerSide) {

		// The choice between server and client formats follows the serverSideChart field.
		if(isServerSideChart()) {
			return serverFormats.containsKey(format.toLowerCase());
		} else {
			return clientFormats.containsKey(format.toLowerCase());
		}	
	}
	
	public static class InvalidClientImageFormatException extends GraphException {
		
		private String format;
		public InvalidClientImageFormatException(String format) {
			this.format = format;
		}

		public String getFormat() {
			return this.format;
		}
	}
	public static class InvalidServerImageFormatException extends GraphException {
		
		private String format;
		public InvalidServerImageFormatException(String format) {
			this.format = format;
		}

		public String getFormat() {
			return this.format;
		}
	}
	@Override
	public void setLabelMask(String labelMask) throws GraphException {
		
	}
	
	/**
     * Determines if the chart type is a pie chart type or not.
     *
     * @return true if pie chart type.
     */
    public boolean isPieChart() {
    	// Reads only the explicit type from setType, so it is false when the type comes from the
    	// series, and it counts nestedpie but not ring.
    	String chartType = type;
    	if ("pie".equalsIgnoreCase(chartType) || "pie3d".equalsIgnoreCase(chartType) || "nestedpie".equalsIgnoreCase(chartType)) { 
    		return true;
    	} 
        return false;
    }
    public boolean isPieChartFamily(String chartType) {
       	// Checks a given type rather than the field, counting ring and ring3d but not nestedpie; a
       	// null type gives false.
       	if ("pie".equalsIgnoreCase(chartType) || "pie3d".equalsIgnoreCase(chartType) || "ring".equalsIgnoreCase(chartType) || "ring3d".equalsIgnoreCase(chartType)) { 
    		return true;
    	} 
    	return false;
	}
	@Override
	public void setSortColumnNames(boolean flag) {
	}

}
