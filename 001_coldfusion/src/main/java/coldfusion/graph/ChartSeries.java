/*
 * Collects one chart series' settings and data and writes them into a map-based chart description.
 * Data arrives as single points through addDataPoint, as rows of a ResultSet read by column name,
 * or as a raw data object holding point lists or boxplot input, and lands in parallel item, value
 * and z lists. A boxplot series is reduced to a five-number box plus outliers. processSeriesData
 * reads the query and then the raw data, and mergeSeries fills or reuses entries of the graph's
 * "series" list and applies colors, aspects, markers, value labels and the engine attributes held
 * in the fields. convertToNumber normalizes numbers throughout, so whole values become Long and
 * other numbers Double.
 */
package coldfusion.graph;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.ListFunc;
import coldfusion.runtime.NeoException;
import coldfusion.util.RuntimeWrapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;

/**
 * The data lists and itemValueMap persist across calls, so repeated processing or merging of one
 * instance works on the state already accumulated.
 */
public class ChartSeries
implements IChartSeries, IChartConstants
{

    /**
     * Accepts any key of markerStyles regardless of case, including aliases such as mcross whose
     * mapped value differs from the key.
     */
    private boolean isValidMarkerStyle(String style)
    {
        if ((markerStyles.containsKey(style.toLowerCase())))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * All five data lists start empty, so the add methods and the boxplot code can append on a
     * fresh instance.
     */
    public ChartSeries()
    {
    	chartDataValueList = new ArrayList<Object>();     	
    	chartDataItemList = new ArrayList<String>();
    	chartDataZValueList = new ArrayList<Object>();
    	chartOutlierList = new ArrayList<Double>();
    	chartDataBoxvalue = new ArrayList<Object>();
    }
    
    public String getChartType()
    {
    	return type;
    }
    
    public Object getKey()
    {
    	return key;
    }
    
    public void setShow3D(boolean show3d)
    {
    	show3D = show3d;
    }
    
    private String getZColumn()
    {
    	return zColumn;
    }
    
    /**
     * Items, values and z values are parallel by index, with entry i of each belonging to the same
     * point, though the data paths do not always append to all three; a one-element data point
     * adds only a value.
     */
    private List<String> chartDataItemList;
    private List<Object> chartDataValueList;
    private List<Object> chartDataZValueList;
	/**
	 * Boxplot outliers, filled by processBoxplotData or replaced from a dataOutlier list, and
	 * later paired with the series index.
	 */
	private List<Double> chartOutlierList;
	/**
	 * Boxplot box in the order min, q1, median, q3, max.
	 */
	private List<Object> chartDataBoxvalue;
	/**
	 * Boxplot key, taken from the data map's "key" entry or, in mergeSeries, set to the series
	 * index.
	 */
	private Object key;
    /**
     * Item-to-value lookup built by setSeriesItemValueMap and read by constructChartValues;
     * entries are only added, so a later duplicate item overwrites the earlier value.
     */
    private Map<String, Object> itemValueMap = new HashMap<String, Object>();
    
    /**
     * Colors parsed from a comma-separated string, used per value in single-series pie-like charts
     * and as per-index plot rules otherwise.
     */
    private List colorList;
    private String seriesColor;
    private String label;
    private ResultSet query;
    private String itemColumn;
    private String valueColumn;
    private String type;
    /**
     * The chart type exactly as the caller wrote it, before lowercasing and mapping; the curve,
     * step, cone and similar checks in mergeSeries read this.
     */
    private String originalSeriesType;
    private boolean show3D;
    private String zColumn;
    /**
     * -1 marks alpha as unset; mergeDirectChartingEngineAttributes writes alpha only when it
     * differs from -1.
     */
    private double alpha = -1;
    private String aspect;
    private Map<String, Object> animate;
    private Map<String, String> background;
    private Object bevel;
    private Map<String, String> border;
    private Map<String, Object> marker;
    private Map<String, Object> hoverMarker;
    private Map<String, Object> tooltip;
    private Object shadow;
    private Object data;
    private String scales;
    private String markerStyle;
    /**
     * Either a known style from dataLabelStyles or free text that handleDataLabelStyle writes as
     * the label text.
     */
    private String dataLabelStyle;
    private Map dataFormat;
	private List<Map> rules;
    
    /**
     * Accepted marker names mapped to the marker type actually written; several aliases share a
     * type, e.g. "mcross" and "rcross" both become "cross".
     */
    private static HashMap<String, String> markerStyles = new HashMap<String, String>(14);
    
    /**
     * Known label styles mapped to themselves; any other string passed to setDataLabelStyle is
     * kept as is.
     */
    private static HashMap<String, String> dataLabelStyles;
	private Logger logger = CFLogs.APPLICATION_LOG;

    static{
        markerStyles.put("rectangle", "rectangle");
        markerStyles.put("triangle", "triangle");
        markerStyles.put("diamond", "diamond");
        markerStyles.put("circle", "circle");
        markerStyles.put("square" , "square");
        markerStyles.put("plus" , "plus");
        markerStyles.put("letterx" , "circle");
        markerStyles.put("cross" , "cross");
        markerStyles.put("mcross" , "cross");
        markerStyles.put("snow" , "circle");
        markerStyles.put("rcross" , "cross");
        markerStyles.put("none" , "none");
    }
    
    static {
    	dataLabelStyles = new HashMap<String, String>(6);
    	dataLabelStyles.put("none", "none");
    	dataLabelStyles.put("value", "value");
    	dataLabelStyles.put("rowlabel", "rowlabel");
    	dataLabelStyles.put("columnlabel", "columnlabel");
    	dataLabelStyles.put("pattern", "pattern");
    }
    
    @Override
    public void setQuery(ResultSet query)
    {
        this.query = query;
    }
    
    public ResultSet getQuery()
    {
        return query;
    }

    public String getLabel()
    {
        return label;
    }
    
    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }
    
    public void setAlpha(double alpha)
    {
    	this.alpha = alpha;
    }
    
    public void setAspect(String aspect)
    {
    	this.aspect = aspect;
    }
    
    public void setAnimate(Map<String, Object> animate)
    {
    	this.animate = animate;
    }
    
    public void setBackground(Map<String, String> background)
    {
    	this.background = background;
    }
    
    public void setBevel(Object bevel)
    {
    	this.bevel = bevel;
    }
    
    public void setBorder(Map<String, String> border)
    {
    	this.border = border;
    }
    
    public void setMarker(Map<String, Object> marker)
    {
    	this.marker = marker;
    }
    
    public void setHovermarker(Map<String, Object> hoverMarker)
    {
    	this.hoverMarker = hoverMarker;
    }
    
    public void setTooltip(Map<String, Object> tooltip)
    {
    	this.tooltip = tooltip;
    }
    
    public void setShadow(Object shadow)
    {
    	this.shadow = shadow;
    }
    
    public void setDataFormat(@SuppressWarnings("rawtypes") Map dataFormat)
    {
    	this.dataFormat = dataFormat;
    }
    
	public void setRules(List<Map> rules)
	{
		this.rules = rules;
	}

    /**
     * Each call appends exactly one entry to each of the three lists, keeping them aligned; the
     * item is stored as given while value and z go through convertToNumber, so a null z is stored
     * as null.
     */
    @Override
    public void addDataPoint(GraphDataPoint dataPoint)
    {
    	if (chartDataItemList == null) {
    		chartDataItemList = new ArrayList<String>();
    	}
    	
    	if (chartDataValueList == null) {
    		chartDataValueList = new ArrayList<Object>();
    	}
    	
    	if (chartDataZValueList == null) {
    		chartDataZValueList = new ArrayList<Object>();
    	}
    	
    	chartDataItemList.add(dataPoint.getItem());
    	chartDataValueList.add(ChartSeries.convertToNumber(dataPoint.getValue()));
    	chartDataZValueList.add(convertToNumber(dataPoint.getZValue()));
    }
    
    /**
     * The chart-level query and item column are used only when the series has none of its own;
     * query rows are read before the raw data, so points from setData come after the query rows.
     */
    public void processSeriesData(InteractiveChart interactiveChart) {
    	if (query == null && interactiveChart.getQuery() != null)
        {
        	query = interactiveChart.getQuery();
        }
    	
    	if (itemColumn == null && interactiveChart.getItemColumn() != null)
    	{
    		itemColumn = interactiveChart.getItemColumn();
    	}
    	
    	processQueryData();
    	
    	processData(interactiveChart.type);
    }    
    
    @SuppressWarnings("unchecked")
	private void processData(final String outerchartType) {
    	// With no raw data, the lists keep what the query and addDataPoint supplied.
    	if (data == null) {
    		return;
    	}
    	else if(!isBoxplotChart(outerchartType) && !isBoxplotChart(type)){
	    	int lastPointDimension = -1;
	    	if (data instanceof List) {
	        	Iterator<List<Object>> dataPointsIterator = ((List)data).iterator();
	        	
	        	while (dataPointsIterator.hasNext()) {
					List<Object> dataPoint = dataPointsIterator.next();
					int pointDimension = dataPoint.size();
					
					// Mixed point sizes are rejected, e.g. [["a",1],["b",2,3]] fails at the second
					// point because 3 differs from 2; an empty point adds nothing but still sets
					// the expected size to 0.
					if (lastPointDimension != -1 && pointDimension != lastPointDimension) {
						throw new DataPointException((List)data);
					}
					
					if (pointDimension == 1) {
						addValue(convertToNumber(dataPoint.get(0)));
					}
					else if (pointDimension > 1) {
						addItem(dataPoint.get(0));
						addValue(convertToNumber(dataPoint.get(1)));
					}
					
					// Elements beyond the third are ignored.
					if (pointDimension >= 3) {
						addZValue(convertToNumber(dataPoint.get(2)));
					}
					
					lastPointDimension = pointDimension;
				}
	    	}
		}
    	else {
    		if (data instanceof List) {
    			List rawData = (List)data;
    			// Every element must be numeric; an empty list passes here and is rejected by
    			// processBoxplotData instead.
    			if(!validateBoxplotArray(rawData))
    				throw new InvalidDataException("data");
    			processBoxplotData(rawData);
    		}
    		else if (data instanceof Map) {
    			// The map's "data" entry is summarized like a flat list, while "dataBox" supplies
    			// the five box numbers directly.
    			Map data = (Map)this.data;
    			validateDataKeys(data);
    			// key is missing only in the dataBox form, which validateDataKeys lets through
    			// without one; mergeSeries then defaults it to the series index.
    			key = data.getOrDefault("key", null);
    			if(data.containsKey("data")){
    				List boxData = (List)data.get("data");
    				if(!validateBoxplotArray(boxData))
    					throw new InvalidDataException("data");
    				processBoxplotData(boxData);
    			}
    			else {    				
    				// The supplied dataBox is stored as given, without conversion to Double;
    				// validateDataKeys has already checked its length of five.
    				chartDataBoxvalue = (List)data.get("dataBox");
    				chartOutlierList = (List)data.getOrDefault("dataOutlier", new ArrayList<>());
    				if(!validateBoxplotArray(chartDataBoxvalue))
    					throw new InvalidDataException("dataBox");
    				if(!validateBoxplotArray(chartOutlierList))
    					throw new InvalidDataException("dataOutlier");
    				// A non-empty outlier list is converted to Doubles; an empty list is kept as
    				// is.
    				if(!chartOutlierList.isEmpty())
    					chartOutlierList = (List)processListValues(chartOutlierList);
    			}
			}
    	}
    	
    }
    
    /**
     * Builds one [seriesIndex, value] pair per outlier, e.g. series 2 with outliers 40 and 55
     * gives [[2,40],[2,55]].
     */
    private List processDataOutlier(int seriesNum) {
    	List processedOutliers = new ArrayList<>();
    	for(Object outlier : chartOutlierList) {
			List<Object> dataOutlierValue = new ArrayList<Object>();
			dataOutlierValue.add(seriesNum);
			dataOutlierValue.add(outlier);
			processedOutliers.add(dataOutlierValue);
		}    	
		return processedOutliers;    	
    }
    
    /**
     * True when every element passes internalIsNumeric; an empty list gives true because allMatch
     * holds on an empty stream.
     */
    private boolean validateBoxplotArray(List array) {
    	return array.stream().allMatch(value -> CfJspPage.internalIsNumeric(value));
    }
    
    /**
     * Throws when every value is null, as happens when all rows of the value column are SQL NULL;
     * an empty list also throws, since allMatch is true for it.
     */
    private void validateInvalidColumn(List array) {
    	if(array.stream().allMatch(value -> value == null))
    		throw new InvalidValueColumnException();
    }
    
    /**
     * Exactly one of "dataBox" and "data" must be present, so the XOR fails for both or neither;
     * "data" also needs "key", and "dataBox" must hold exactly five entries.
     */
    private void validateDataKeys(Map data) {
    	if(!(data.containsKey("dataBox") ^ data.containsKey("data")))
    		throw new DataRequiredException("Either data or dataBox");
    	if(data.containsKey("data") && !data.containsKey("key"))
    		throw new DataRequiredException("key");
    	if(data.containsKey("dataBox") && ((List)data.get("dataBox")).size() != 5)
    		throw new DataBoxLengthException();
    }
    
    private void addZValue(Object zValue) {
    	chartDataZValueList.add(zValue);    	
    }
    
    private void addItem(Object item) {
    	// A null item is stored as the text "null" and any other by String.valueOf, so a Long 2
    	// becomes "2".
    	chartDataItemList.add((item == null ? "null" : String.valueOf(item)));    	
    }
    
    private void addValue(Object value) {
    	chartDataValueList.add(value);     	
    }
    
    private void addOutlier(Double dataOutlierValue) {
    	chartOutlierList.add(dataOutlierValue);    	
    }
    
    /**
     * Computes a Tukey box: quartiles as medians of the halves, fences at 1.5 times the
     * interquartile range, and whiskers at the most extreme values inside the fences. For
     * [1,2,3,4,5,6,7,100]: median 4.5, q1 2.5, q3 6.5, iqr 4, fences -3.5 and 12.5, so 100 becomes
     * an outlier and the box is [1,2.5,4.5,6.5,7]. Outliers are appended to chartOutlierList
     * rather than replacing it.
     */
    private void processBoxplotData(List rawData) {
    	int size = rawData.size();
		List<Double> data = new ArrayList<Double>();

		// The size-0 check must come before any step that reads element 0.
		if(size == 0)
			throw new EmptyDataArrayException();

		data = processListValues(rawData);
		// A single value gives a flat box with all five numbers equal and no outliers.
		if(size == 1) {
			double val = data.get(0);
			chartDataBoxvalue = List.of(val, val, val, val, val);			
			return;
		}
		// Sorting is needed because the medians and the outlier scans read by position.
		Collections.sort(data);
		double median = calculateMedian(data, 0, size);
		int subArrSize = size/2;
		double q1,q3;
		// For odd sizes the median element is left out of both halves: with five values, q1
		// averages elements 0 and 1 and q3 averages elements 3 and 4. For even sizes the halves
		// are the first and the last size/2 elements.
		if(size % 2 != 0) {
			q1 = calculateMedian(data, 0, subArrSize);
			q3 = calculateMedian(data, subArrSize+1, subArrSize);
		} else {
			q1 = calculateMedian(data, 0, subArrSize);
			q3 = calculateMedian(data, subArrSize, subArrSize);
		}
		double iqr = q3-q1;
		double lowerFence = q1 - 1.5*iqr;
		double upperFence = q3 + 1.5*iqr;
		// Because the data is sorted, iqr is not negative and q1 lies within the list's range, so
		// for finite values this scan from the low end stops inside the list; the scan from the
		// high end works the same way.
		int i = 0;
		while (data.get(i) < lowerFence) {
			addOutlier(data.get(i));
			i++;
		}
		double min = data.get(i);
		i = size - 1;
		while (data.get(i) > upperFence) {
			addOutlier(data.get(i));
			i--;
		}
		double max = data.get(i);		
		chartDataBoxvalue = List.of(min, q1, median, q3, max);
    }
    
    /**
     * Median of the size elements starting at startidx: the middle element for odd sizes, else the
     * mean of the two middle ones, e.g. start 4 and size 4 averages elements 5 and 6.
     */
    private double calculateMedian(List<Double> data, int startidx, int size) {
    	if(size % 2 != 0)
			return data.get(startidx + size/2);
		else
			return (data.get((startidx + size/2) - 1) + data.get(startidx + size/2))/2.0;
    }
    
    /**
     * Reads the item, value and z columns by name from every row of the query; it does nothing
     * when there is no query or none of the three columns is set.
     */
    private void processQueryData()
    {
    	ResultSet query = getQuery();

    	if (query == null)
    	{
    		return;
    	}
    	
    	if (getItemColumn() == null && getValueColumn() == null && getZColumn() == null) 
    	{
    		return;
    	}

    	try
    	{
    		int itemColumnIndex = -1;
    		int valueColumnIndex = -1;
    		int zColumnIndex = -1;

    		if (getItemColumn() != null) {
    			// findColumn throws for an unknown column name, and the catch below wraps that in
    			// RuntimeWrapper.
    			itemColumnIndex = query.findColumn(getItemColumn());
    		}

    		if (getValueColumn() != null) {
    			valueColumnIndex = query.findColumn(getValueColumn());
    		}
    		
    		if (getZColumn() != null) {
    			zColumnIndex = query.findColumn(getZColumn());
    		}

    		// The first row clears points added earlier only when items come together with values
    		// or z values. The cursor is rewound first, as the chart or another series may share the query.
    		query.beforeFirst();
    		while (query != null && query.next())
    		{
    			//Drop earlier data points when the query supplies items together with values
    			if(query.isFirst() && itemColumnIndex != -1 && (valueColumnIndex != -1 || zColumnIndex != -1)) {
    				chartDataItemList.clear();
    				chartDataValueList.clear();   
    				chartDataZValueList.clear();
    			}
    			if (itemColumnIndex != -1) {
    				// Items pass through convertToNumber before becoming strings, so an item "2.0"
    				// is stored as "2" while "East" stays "East".
    				this.addItem(convertToNumber(query.getString(itemColumnIndex)));
    			}

    			// Null cells are stored as null in the value and z lists, and a column that is not
    			// set leaves its list unchanged, so the lists can differ in length.
    			if (zColumnIndex != -1) {
    				this.addZValue(convertToNumber(query.getString(zColumnIndex)));
    			}
    			
    			if (valueColumnIndex != -1) {
    				this.addValue(convertToNumber(query.getString(valueColumnIndex)));
    			}

    		}
    	}
    	catch(Exception sqle) {
    		// Any failure, including a SQLException from the driver, is rethrown unchecked.
    		throw new RuntimeWrapper(sqle);
    	}
    }
    
    private boolean isZValueChart(Map<String, Object> graph) {
    	return isInstanceOfChart(graph, "bubble")
    			|| isInstanceOfChart(graph, "gauge");
    }
    
    @Override
    public void setItemColumn(String itemColumn)
    {
    	this.itemColumn = itemColumn;
    }
    
    @Override
    public void setZColumn(String zColumn)
    {
    	this.zColumn = zColumn;
    }
   
    
    public String getItemColumn()
    {
    	return this.itemColumn;
    }
    /**
     * Read-only view; later additions to the underlying list still show through it.
     */
    public List<Object> getZcolumnList()
    {
    	return ListUtils.unmodifiableList(chartDataZValueList); 
    }
    
    @Override
    public void setValueColumn(String valueColumn)
    {
    	this.valueColumn = valueColumn;
    }
    
    public String getValueColumn()
    {
    	return this.valueColumn;
    }
    
    @Override
    public void setChartType(String type)
    {
    	// The raw argument is kept before lowercasing and validation; the stored type is what
    	// InteractiveChart.handleOldChartTypes returns for the lowercase name.
    	originalSeriesType = type;
    	type = type.toLowerCase();
    	
    	if(!InteractiveChart.isValidChartType(type)) {
            throw new GraphCommon.InvalidChartTypeException(type);
    	}
    	
		this.type = InteractiveChart.handleOldChartTypes(type);
    }
    
    /**
     * Pairs items and values only up to the shorter list, e.g. three items and two values map just
     * the first two items.
     */
    private void setSeriesItemValueMap() {
    	int size = chartDataItemList.size() < chartDataValueList.size() ? chartDataItemList.size() : chartDataValueList.size();
		for (int i = 0; i < size; i++) {
			itemValueMap.put(chartDataItemList.get(i), chartDataValueList.get(i));
		}
    }
    
    /**
     * Aligns this series to the chart-wide item order and fills 0 for items it lacks: items
     * [Q1,Q2,Q3] with Q1→5 and Q3→7 give [5,0,7].
     */
    private List<Object> constructChartValues(List<String> fullItemList) {
    	List<Object> values = new ArrayList<Object>();
    	for(String item : fullItemList) {
			values.add(itemValueMap.getOrDefault(item, 0));
    	}
    	return values;
    }
    
    /**
     * Writes this series into the graph's "series" list and returns the entry written last. Pie,
     * ring, gauge, venn and funnel charts with size 1 spread each value into its own entry; other
     * charts use one entry at seriesNum, except boxplots, which all share entry 0.
     */
    Map<String, Object> mergeSeries(int seriesNum, Map<String, Object> graph, int size, String outerChartType, String originalChartType, List<String> fullItemList, boolean isThemeDefined){
    	List<Object> values = getValueList();
        
        List<Map<String, Object>> seriesList = (ArrayList<Map<String, Object>>)graph.get("series");
        Map<String, Object> series = null;
        List<Object> outliers = getOutlierList();
        List<Object> databoxVal = getDataBoxList();
        List databoxList = null, outlierList = null;
        int boxplotSeriesNum = 0;
        // Existing boxplot lists in entry 0 are picked up so each boxplot series appends its box
        // and outliers to the shared entry.
        if(seriesList!=null && !seriesList.isEmpty()){        	        	
        	Map seriesListMap = (Map)seriesList.get(0);
        	if(seriesListMap.containsKey("dataBox")) {
        		databoxList = (List)seriesListMap.getOrDefault("dataBox", new ArrayList<>());
        	}
        	if(seriesListMap.containsKey("dataOutlier")) {
        		outlierList = (List)seriesListMap.getOrDefault("dataOutlier", new ArrayList<>());
        	}
        }
        
        // Must run before constructChartValues, which reads itemValueMap.
        setSeriesItemValueMap();
        
        // Every boxplot series writes into series entry 0 of the graph. boxplotSeriesNum keeps the
        // real index, which later becomes the outlier x position and the default key.
        if(isBoxplotChart(originalChartType) || isBoxplotChart(outerChartType)){
        	boxplotSeriesNum = seriesNum;
        	seriesNum = 0;
        	// A boxplot fed by a value column and without an explicit dataBox is summarized here
        	// from the column's values.
        	if(valueColumn != null && values != null && databoxVal.isEmpty()) {
    			validateInvalidColumn(chartDataValueList);
    			if(!validateBoxplotArray(chartDataValueList))
    				throw new InvalidDataException("data");
        		processBoxplotData(chartDataValueList);
        		// processBoxplotData replaced chartDataBoxvalue with a new list, so the view taken
        		// earlier would still show the old box; both views are fetched again.
        		outliers = getOutlierList();
        		databoxVal = getDataBoxList();
        	}        	
        }
        // The per-value layout applies only when isRequiredChartType holds and size is 1.
        if(isRequiredChartType(graph) && size == 1)
        {
        	if(seriesList==null) {
        		seriesList = new ArrayList<Map<String, Object>>(values.size());
        	}
        	graph.put("series", seriesList);
        	
        	List<String> itemList = getItemList();        	
        	        	
            // Entry i is reused if present, otherwise a new map is appended.
            for(int i = 0; i < values.size(); i++){
                try{
                    series = seriesList.get(i);
                }catch(IndexOutOfBoundsException ioe){
                    series = new HashMap<String, Object>();
                    seriesList.add(series);
                }
                this.setChartType(series, outerChartType);
                
                // With a theme defined, the default styles are skipped so the theme's look is
                // kept.
                if (!isThemeDefined) {
					StyleApplicator.applyStyle(i, graph, series, outerChartType);
				}
                
                List<Object> valueVector = new ArrayList<Object>(1);
                valueVector.add(convertToNumber(values.get(i)));
                series.put("values", valueVector);
                
                // There can be fewer items than values, e.g. for one-element data points; a value
                // without an item gets no text.
                try {
                	this.setSeriesLabel(series, Cast._String(itemList.get(i)));
				} catch (IndexOutOfBoundsException e) {
				}
                
                List<Object> zColumnList = this.getZcolumnList();
                if (zColumnList != null) {
                	// For gauges the z value becomes the entry's size and for venn charts its
                	// join; a missing or null z is skipped.
                	try {
                		if (zColumnList.get(i) != null) {
                			if (isInstanceOfChart(graph, "gauge")) {
                				series.put("size", zColumnList.get(i));
                			} else if (isVennChart(graph)) {
                				List<Object> joinVector = new ArrayList<Object>(1);
                                joinVector.add(zColumnList.get(i));
                				series.put("join", joinVector);
                			}
                		}
                	} catch (Throwable throwable) {
                	}
                }
                	
                // With pie and singleSeries set, the color comes from colorList at index i rather
                // than from the foreground color.
                this.setSeriesColor(series, true, false, i, true);
                
                this.mergeDirectChartingEngineAttributes(series);
                
                this.handleMarkerStyle(series);
                this.handleDataLabelStyle(series, graph);
            }
        }
        else
        {
            if (seriesList == null){
                seriesList = new ArrayList<Map<String, Object>>(size);
            	graph.put("series", seriesList);
            }
            
            // Each color becomes a plot rule selecting index i, e.g. "red,blue" yields rules for
            // index 0 and index 1; the rules are appended to any already in the plot.
            if (colorList != null) {
            	Map<String, Object> plot = InteractiveChart.retrieveMapFragment(graph, "plot", true);
            	List<Map<String, Object>> rules = (ArrayList<Map<String, Object>>)plot.get("rules");
            	
            	if (rules == null) {
            		rules = new ArrayList<Map<String, Object>>(colorList.size());
                	plot.put("rules", rules);
            	}
            	
            	for(int i = 0; i < colorList.size(); i++){
            		Map<String, Object> rule = new HashMap<String, Object>();
            		String color = (String)colorList.get(i);
            		rule.put("rule", "%i==" + i);
            		rule.put("background-color", color);
            		rule.put("background-color-2", color);
            		rule.put("line-color", color);
            		rules.add(rule);
            	}
            }
            
            // A missing entry is created, except that boxplot charts fall back to the existing
            // entry 0.
            try{
                series = seriesList.get(seriesNum);
            }catch(IndexOutOfBoundsException ioe){
                if((isInstanceOfChart(graph, "boxplot") || isInstanceOfChart(graph, "hboxplot")) && seriesList.size() != 0) {
                	series = seriesList.get(0);
                }else {
                	series = new HashMap<String, Object>();
                	seriesList.add(series);
                }
                
            }
            this.setChartType(series, outerChartType);
            
            if (!isThemeDefined) {
				StyleApplicator.applyStyle(seriesNum, graph, series, outerChartType);
			}

            // Scatter and bubble charts take point lists built from items and values; other types
            // except boxplot take values aligned to fullItemList.
            if (isInstanceOfChart(graph, "scatter")) {
            	series.put("values", constructScatterChartValues());
            }
            else if (isInstanceOfChart(graph, "bubble")) {
            	series.put("values", constructBubbleChartValues());
            }
            else if(isInstanceOfChart(graph, "boxplot") || isInstanceOfChart(graph, "hboxplot")) {
            	// Each boxplot series adds one five-number box, so two series give [box0, box1] in
            	// the shared entry.
            	if(seriesList!=null && databoxList == null) databoxList = new ArrayList<>();
            	databoxList.add(databoxVal);
            	series.put("dataBox", databoxList);
            	if(outliers.size() > 0) {
                	if(seriesList!=null && outlierList == null) outlierList = new ArrayList<>();
            		// Outliers are tagged with the real series index, not the 0 used to pick the
            		// entry.
            		outlierList.addAll(processDataOutlier(boxplotSeriesNum));
            		series.put("dataOutlier", outlierList);
            	}
            	// key is set here only if the data map gave none.
            	if(key == null)
            		key = boxplotSeriesNum;
            }
            else {       	
            	series.put("values", constructChartValues(fullItemList));            	
            }
            
            // Bullet, venn and fbar charts take the z values as goals, joins or offset values
            // respectively.
            if (isBulletChart(graph))
            {
            	if ( (getZcolumnList() != null) && getZcolumnList().size()>0 ) 
            	{
            		series.put("goals", getZcolumnList());
            	}
            }

            if (isVennChart(graph))
    		{
    			if ( (getZcolumnList() != null) && getZcolumnList().size()>0 ) 
    			{
    				series.put("join", getZcolumnList());
    			}

    		}
            	
            // These type checks prefer the series' own type as written and fall back to the
            // chart's, both taken before any lowercasing or mapping.
            if (isFBarChart(graph, (originalSeriesType != null) ? originalSeriesType : originalChartType)) 
            {
            	if ( (getZcolumnList() != null) && getZcolumnList().size()>0 ) 
            	{
            		series.put("offset-values", getZcolumnList());
            	}
            }
            
            this.setSeriesLabel(series, label);
            // Here the foreground color is used (singleSeries is false), and the line flag also
            // copies it to border-color.
            this.setSeriesColor(series, this.isPieChart(graph), this.isInstanceOfChart(graph, "line"), seriesNum, false);

            if (isCurveChart(graph, (originalSeriesType != null) ? originalSeriesType : originalChartType))
            {
                series.put("aspect", "spline");
            }

            if (isStepChart(graph, (originalSeriesType != null) ? originalSeriesType : originalChartType))
            {
                series.put("aspect", "stepped");
            }
            
            // Cone, cylinder and pyramid get alpha 0.75 only when the entry has no alpha yet; an
            // alpha set on this series replaces it later in mergeDirectChartingEngineAttributes.
            if (isConeChart(graph, (originalSeriesType != null) ? originalSeriesType : originalChartType))
            {
                series.put("aspect", "cone");                
                if (series.get("alpha") == null)
                {
                	series.put("alpha", "0.75");	
                }
            }
            else if (isCylinderChart(graph, (originalSeriesType != null) ? originalSeriesType : originalChartType))
            {
                series.put("aspect", "cylinder");                
                if (series.get("alpha") == null)
                {
                	series.put("alpha", "0.75");	
                }
            }
            else if (isPyramidChart(graph, (originalSeriesType != null) ? originalSeriesType : originalChartType))
            {
                series.put("aspect", "pyramid");                
                if (series.get("alpha") == null)
                {
                	series.put("alpha", "0.75");	
                }
            }
            
            // Runs after the aspect branches above, so a histogram type overrides any aspect they
            // set.
            if (isHistogramChart(graph, (originalSeriesType != null) ? originalSeriesType : originalChartType))
            {
                series.put("aspect", "histogram");
            }

            // Runs after the aspect and color steps, so explicit aspect, alpha and marker settings
            // override them.
            this.mergeDirectChartingEngineAttributes(series);

            this.handleMarkerStyle(series);
            this.handleDataLabelStyle(series, graph);
        }
        
        return series;
    }
    
    /**
     * Pie and ring charts qualify only when the series has an item column, some values or raw
     * data; gauge, venn and funnel charts qualify regardless.
     */
    boolean isRequiredChartType(Map graph) {
    	if (((isPieChart(graph) ||
				isRingChart(graph)) && ((getItemColumn() != null) || ((chartDataValueList != null) && (chartDataValueList.size() > 0)) || (this.data != null))) || 
    			isInstanceOfChart(graph, "gauge")
    			|| isVennChart(graph)
    				|| isFunnelChart(graph))
    		{
    			return true;
    		}
        
    	return false;	

    }
    
    /**
     * These getters return read-only views, so callers see later changes but cannot modify the
     * lists.
     */
    List<Object> getValueList(){
    	return ListUtils.unmodifiableList(chartDataValueList); 
    }
	
	List<Object> getOutlierList(){
    	return ListUtils.unmodifiableList(chartOutlierList); 
    }
	
	List<Object> getDataBoxList(){
    	return ListUtils.unmodifiableList(chartDataBoxvalue); 
    }
    
    /**
     * Sets the value-box text from dataLabelStyle; with no style and no existing value-box
     * fragment nothing is written.
     */
    private void handleDataLabelStyle(Map<String, Object> series, Map<String, Object> graph) {
    	if (dataLabelStyle == null) {
    		if (InteractiveChart.retrieveMapFragment(series, "value-box", false) == null) {
        		return;
        	}
    		
    		//a value-box already exists on the series, so treat the label style as "none"
    		dataLabelStyle = "none";
    	}
    	
    	// The field itself was switched to "none" above, so later merges of this series also take
    	// the "none" branch.
    	Map<String, Object> seriesValueBox = InteractiveChart.retrieveMapFragment(series, "value-box");
    	
    	if ("value".equalsIgnoreCase(dataLabelStyle)) {
        	seriesValueBox.put("text", "%v");
    	}
    	else if ("columnlabel".equalsIgnoreCase(dataLabelStyle)) {
    		// Pie charts use a different text token than other charts for column labels and
    		// patterns.
    		if (isPieChart(graph)) {
    			seriesValueBox.put("text", "%t");            			
    		}
    		else {
    			seriesValueBox.put("text", "%k");
    		}
    	}
    	else if ("pattern".equalsIgnoreCase(dataLabelStyle)) {
    		if (isPieChart(graph)) {
    			seriesValueBox.put("text", "%v , %t");            			
    		}
    		else {
    			seriesValueBox.put("text", "%v , %k");
    		}
    	}
        else if ("none".equalsIgnoreCase(dataLabelStyle)) {
        	seriesValueBox.put("text", "");
    	}
        else if ("rowlabel".equalsIgnoreCase(dataLabelStyle)) {
        	// rowlabel shows the series label, or empty text when none is set.
        	seriesValueBox.put("text", label != null ? label : "");
    	}
    	else {
    		// Any other style is written verbatim as the label text.
    		seriesValueBox.put("text", dataLabelStyle);
    	}
    	
    	//Shift the value labels up by 10 units
    	seriesValueBox.put("offset-y", -10);
    }
    
    /**
     * Writes the mapped marker type into the entry's marker fragment; "none" removes any existing
     * type instead.
     */
    private void handleMarkerStyle(Map<String, Object> series) {
    	if (markerStyle == null) {
    		return;
    	}
    	
    	Map<String, Object> marker = InteractiveChart.retrieveMapFragment(series, "marker");
    	
    	if ("none".equalsIgnoreCase(markerStyle)) {
    		marker.remove("type");
    	}
    	else {
    		marker.put("type", markerStyle);
    	}
    }
    
    /**
     * Copies only the attributes that were set; unset ones leave the entry's values untouched.
     */
    private void mergeDirectChartingEngineAttributes(Map<String, Object> series)
    {
    	if (alpha != -1) 
    	{
    		series.put("alpha", alpha);
    	}
    	
    	if (aspect != null) 
    	{
    		series.put("aspect", aspect);
    	}
    	
    	if (animate != null) {
    		series.put("animation", ChartAttributeMapper.getAnimation(animate));
    	}
    	
        InteractiveChart.handleDoubleLevelMappedAttributes(series, background, "background");
        
        // A bevel map turns bevel on and copies its settings; any other non-null value is cast to
        // boolean, and a value that does not cast is ignored. Shadow is handled the same way
        // below.
        if (bevel instanceof Map) 
    	{
        	series.put("bevel", true);
        	InteractiveChart.handleDoubleLevelMappedAttributes(series, (Map)bevel, "bevel");
        }
        else if (bevel != null) {
        	try {
        		series.put("bevel", Cast._boolean(bevel));
        	}
        	catch (Exception e) {
        		
        	}
        }
        
        
        InteractiveChart.handleDoubleLevelMappedAttributes(series, border, "border");	
        
        // The marker map replaces the whole marker fragment, including colors that setSeriesColor
        // put there.
        if (marker != null) 
    	{
        	series.put("marker", marker);
        }
        
        if (hoverMarker != null) {
        	InteractiveChart.handleSingleLevelMappedAttributes(series, hoverMarker, "hovermarker"); 
        }
        
        if (tooltip != null) 
        {
        	series.put("tooltip", tooltip);	
        }
        
        if (shadow instanceof Map) 
    	{
        	series.put("shadow", true);
        	InteractiveChart.handleDoubleLevelMappedAttributes(series, (Map)shadow, "shadow");
        }
        else if (shadow != null) {
        	try {
        		series.put("shadow", Cast._boolean(shadow));
        	}
        	catch (Exception e) {
        		
        	}
        }
        
        if (scales != null) 
    	{
        	InteractiveChart.handleScales(series, scales, true);
        }
        
        // dataFormat keys are copied straight onto the entry and override keys written earlier.
        if (dataFormat != null && (dataFormat instanceof Map)) {
        	for (Object key : dataFormat.keySet()) {
        		series.put((String)key, dataFormat.get(key));
        	}
        }
        
        if(rules != null) {
        	series.put("rules", rules);
        }
    }
    
    /**
     * Pairs item i with value i as numeric [x, y] points up to the shorter list, e.g. items
     * ["1","2.5"] and values [3,4] give [[1,3],[2.5,4]].
     */
    private List constructScatterChartValues() {
    	List<Object> values = getValueList();
        List<String> items = getItemList();
            	
    	int valuesSize = values.size();
        int itemsSize = items.size();
    	
    	int size = valuesSize < itemsSize ? valuesSize : itemsSize;
    	
    	List<List> pointsList = new ArrayList<List>(size);        	
    	for (int i = 0; i < size; i++) {
    		List point2D = new ArrayList<Object>(2);
        	point2D.add(convertToNumber(items.get(i))); 
        	point2D.add(convertToNumber(values.get(i)));
        	pointsList.add(point2D);
    	}
    	
		return pointsList;    	
    }
    
    List<String> getItemList(){
    	return ListUtils.unmodifiableList(chartDataItemList); 
    }
    
    /**
     * Like the scatter points, but with the z value as a third element; points whose z is missing
     * or null stay two-element.
     */
    private List constructBubbleChartValues() {
    	List<Object> values = getValueList();
        List<String> items = getItemList();
        List<Object> zColumnList = getZcolumnList();
            	
    	int valuesSize = values.size();
        int itemsSize = items.size();
    	
    	int size = valuesSize < itemsSize ? valuesSize : itemsSize;
    	
    	List<List> pointsList = new ArrayList<List>(size);        	
    	for (int i = 0; i < size; i++) {
    		List point2D = new ArrayList<Object>(2);
        	point2D.add(convertToNumber(items.get(i))); 
        	point2D.add(convertToNumber(values.get(i)));
        	
			if (zColumnList != null) {
				try {
					if (zColumnList.get(i) != null) {
						point2D.add(convertToNumber(zColumnList.get(i)));
					}
				} catch (Throwable throwable) {
				}
			}
        	pointsList.add(point2D);
    	}
    	
		return pointsList;    	
    }
    
    
    private void setChartType(Map<String, Object> series, String outerChartType)
    {
    	// Pie, ring, radar, nested pie and boxplot charts get no per-series type handling;
    	// otherwise the series' own type wins over the chart's and goes to
    	// InteractiveChart.handleShow3D with the 3D flag.
    	if ("pie".equalsIgnoreCase(outerChartType)
    			|| "nestedpie".equalsIgnoreCase(outerChartType)
    			|| "pie3d".equalsIgnoreCase(outerChartType)
    			|| "radar".equalsIgnoreCase(outerChartType)
    			|| "ring".equalsIgnoreCase(outerChartType)
    			|| "ring3d".equalsIgnoreCase(outerChartType) || isBoxplotChart(outerChartType))
		{
			return;
		}
    	
		String chartSeriesType = null;
		
        if (type != null) {
            chartSeriesType = type;
        }
        else if (outerChartType != null) {
            chartSeriesType = outerChartType;
        }
        
        if (chartSeriesType != null){
        	InteractiveChart.handleShow3D(series, show3D, chartSeriesType);
        }
    }
    
    private void setSeriesLabel(Map<String, Object> series, String label)
    {    
        if(label != null){
            series.put("text", label);
        }
    }
    
    /**
     * Picks a color and writes it to the line and background colors, plus the marker colors (and
     * bullet goal colors) on non-pie charts. With pie and singleSeries the color is
     * colorList[index], and a missing index leaves no color; otherwise it is the foreground color.
     * Names without a leading '#' go through toHexColor.
     */
    private void setSeriesColor(Map<String, Object> series, boolean pie, boolean line, int index, boolean singleSeries)
    {
    	String color = null;
    	
    	if (pie && singleSeries) {
    		try {
        		if (colorList == null) {
        			return;
        		}
        		
        		color = (String)colorList.get(index);
        		
        		if (color != null && !color.startsWith("#")) {
        			color = toHexColor(color); 
        		}
        	}
        	catch (IndexOutOfBoundsException e) {
        		
        	}
    	}
    	else {
    		color = seriesColor;
    	
    		if (color != null && !color.startsWith("#")) {
        		color = toHexColor(color); 
        	}
    	}
    	
    	
    	if (color != null) {
        	series.put("line-color", color);
        	series.put("background-color", color);
        	series.put("background-color-2", color);
        	
        	if (!pie) {
        		Map marker = InteractiveChart.retrieveMapFragment(series, "marker");
            	marker.put("background-color", color);
            	marker.put("background-color-2", color);
            	
            	//Series color assignment for bullet chart.
            	if(isBulletChart(series)) {
            		Map goal = InteractiveChart.retrieveMapFragment(series, "goal");
            		goal.put("background-color", color);
                	goal.put("background-color-2", color);
            	}
        	}
    	}
    	
    	// Line charts also get border-color, falling back to an existing line-color when no color
    	// was chosen.
    	if (line) {
    		if (color != null) {
    			series.put("border-color", color);
    		}
    		else {
    			Object lineColor = series.get("line-color");
    			
    			if (lineColor != null) {
    				series.put("border-color", lineColor);
    			}    			
    		}
    	}
    	
    }
    
    /**
     * Returns the input unchanged when GraphCommon rejects the color as unsupported.
     */
    static String toHexColor(String aColor)
    {
        String color = aColor;
        
        try
        {
           color = GraphCommon.getHexColor(aColor);
        }
        catch (GraphCommon.UnsupportedColorException uce)
        {
            // do nothing
        }
        
        return color;
    }

    /**
     * Converts each value to Double via convertToNumber, e.g. "3" becomes Long 3 and then 3.0;
     * callers check that the input is numeric first.
     */
    private List<Double> processListValues(List data) {
    	List<Double> processedList = new ArrayList<Double>();
    	for(Object value : data) {
			Object val = convertToNumber(value);
			if(val instanceof Long)
				processedList.add(((Long)val).doubleValue());
			else
				processedList.add((Double)val);
		}
    	return processedList;    	
    }
    
    
    /**
     * Never throws: any failure returns the input unchanged.
     */
    private static Object convertToNumber(Object value)
    {
    	try {
			return _convertToNumber(value);
		}
    	catch (Exception e) {
    		return value;
		}
    }
    
    /**
     * Numeric strings and Numbers are normalized, with whole values as Long and others as Double,
     * so "4.0" gives 4L and "4.5" gives 4.5; null, other types and unparsable strings come back
     * unchanged.
     */
    static Object _convertToNumber(Object value)
    {
    	double convertedValue = 0;
    	
    	if (value instanceof String) {
    		try {
    			convertedValue = Double.parseDouble((String)value);
    		}
    		catch (Throwable t) {
    			return value;
    		}
    	}
    	else if (value instanceof Number) {
    		convertedValue = ((Number)value).doubleValue();
    	}
    	else {
    		return value;
    	}
    	
        // Casting to long truncates, so the equality holds only for whole values, and NaN casts to
        // 0 and fails it. The bounds of 2^63 in magnitude exclude values where the cast saturates,
        // so 1e19 stays a Double.
        long iConvertedValue = (long)convertedValue;
        
        //If converted double as long is the same as original double, return long
        if (iConvertedValue == convertedValue 
        		&& convertedValue > -9223372036854775808.0 
        			&& convertedValue < 9223372036854775808.0) {     
        	return iConvertedValue;
        }
        else {
        	return convertedValue;
        }
    }
    
    /**
     * Carries the offending point lists serialized as JSON; if serialization fails, data stays
     * empty.
     */
    static public class DataPointException extends NeoException {
    	public String data = "";
    	
    	@SuppressWarnings("rawtypes")
		DataPointException(List dataPoints) {
    		try {
				data = JSONUtils.serializeJSON(dataPoints);
			} catch (Throwable e) {
				
			}
    	}
    }
    
    /**
     * attr names the missing entry, e.g. "key".
     */
    public static class DataRequiredException extends NeoException{
    	public String attr;
    	public DataRequiredException(String attr) {this.attr = attr;}
	}
	
	/**
	 * Raised when dataBox does not hold exactly five entries.
	 */
	public static class DataBoxLengthException extends NeoException{}
	
	/**
	 * listName is "data", "dataBox" or "dataOutlier", naming the list with a non-numeric entry.
	 */
	public static class InvalidDataException extends ApplicationException{
    	public String listName;
    	public InvalidDataException(String listName) {this.listName = listName;}
	}
	
	/**
	 * Raised for a boxplot data list with no elements.
	 */
	public static class EmptyDataArrayException extends NeoException{
	}
	
	/**
	 * Raised when a boxplot value column holds only nulls.
	 */
	public static class InvalidValueColumnException extends ApplicationException{
    }
    
    /**
     * The series type wins over the graph's "type"; a name matches itself and its 3d form, so
     * "bar3d" matches "bar".
     */
    private boolean isInstanceOfChart(Map<String, Object> chartJsonMap, String type) {
    	String chartType = this.type;
    	
    	if (chartType == null) {
    		chartType = (String)chartJsonMap.get("type");
    	}
    	
    	if (type.equalsIgnoreCase(chartType) || (type + "3d").equalsIgnoreCase(chartType)) {
    		return true;
    	}
    	else return false;
    }
    
    /**
     * Like isInstanceOfChart but accepting pie, pie3d and nestedpie.
     */
    private boolean isPieChart(Map<String, Object> graph) {
    	String chartType = this.type;
        
        if (chartType == null) {
        	chartType = (String)graph.get("type");
        }
        
    	if("pie".equalsIgnoreCase(chartType) || "pie3d".equalsIgnoreCase(chartType)
		|| "nestedpie".equalsIgnoreCase(chartType))
    	{
    		return true;
    	}    	
        
        return false;
    }
    
    private boolean isRingChart(Map<String, Object> graph) {
    	String chartType = this.type;
        
        if (chartType == null) {
        	chartType = (String)graph.get("type");
        }
        
    	if("ring".equalsIgnoreCase(chartType) || "ring3d".equalsIgnoreCase(chartType))
    	{
    		return true;
    	}    	
        
        return false;
    }
    
    /**
     * Unlike the checks above, this one and the ones that follow read only the type passed in and
     * ignore graph.
     */
    private boolean isCurveChart(Map<String, Object> graph, String chartType) {
    	if("curve".equalsIgnoreCase(chartType) || "curve3d".equalsIgnoreCase(chartType)
   			 || "curvedarea".equalsIgnoreCase(chartType) || "curvedarea3d".equalsIgnoreCase(chartType))
        {
        	return true;
        }

        return false;
    }
    
    private boolean isStepChart(Map<String, Object> graph, String chartType) {
    	if("step".equalsIgnoreCase(chartType) || "step3d".equalsIgnoreCase(chartType)
           	     || "steppedarea".equalsIgnoreCase(chartType) || "steppedarea3d".equalsIgnoreCase(chartType))
        {
    	 	return true;
        }
        
    	return false;
    }
    
    private boolean isConeChart(Map<String, Object> graph, String chartType) {
    	if("cone".equalsIgnoreCase(chartType))
        {
    	 	return true;
        }
        
    	return false;
    }
    
    private boolean isCylinderChart(Map<String, Object> graph, String chartType) {
    	if("cylinder".equalsIgnoreCase(chartType))
        {
    	 	return true;
        }
        
    	return false;
    }
    
    private boolean isHistogramChart(Map<String, Object> graph, String chartType) {
    	if("histogram".equalsIgnoreCase(chartType) || "hhistogram".equalsIgnoreCase(chartType) 
        	     || "hist".equalsIgnoreCase(chartType) || "hhist".equalsIgnoreCase(chartType))
        {
        	 return true;
        }
    	
    	return false;
    }
    
    private boolean isPyramidChart(Map<String, Object> graph, String chartType) {
    	if("pyramid".equalsIgnoreCase(chartType))
        {
    	 	return true;
        }
        
    	return false;
    }
    
    private boolean isFBarChart(Map<String, Object> graph, String chartType) {
    	if("fbar".equalsIgnoreCase(chartType) || "fbar3d".equalsIgnoreCase(chartType) ||
    	   "hfbar".equalsIgnoreCase(chartType) || "hfbar3d".equalsIgnoreCase(chartType))
    	{
    		 return true;
    	}
    	
    	return false;
    }
    
    /**
     * Also called with a series entry from setSeriesColor, where the fallback reads that entry's
     * "type".
     */
    private boolean isBulletChart(Map<String, Object> graph) {
    	String chartType = this.type;
        
        if (chartType == null) {
        	chartType = (String)graph.get("type");
        }
        
    	if("vbullet".equalsIgnoreCase(chartType) || "hbullet".equalsIgnoreCase(chartType)
    		||	"bullet".equalsIgnoreCase(chartType))
    	{
    		return true;
    	}
        return false;
    }        
    
    private boolean isVennChart(Map<String, Object> graph){
    	String chartType = this.type;
        
        if (chartType == null) {
        	chartType = (String)graph.get("type");
        }
        
    	if("venn".equalsIgnoreCase(chartType))    	
    	{
    		return true;
    	}
        
        return false;
    }
    
    private boolean isFunnelChart(Map<String, Object> graph){
    	String chartType = this.type;
        
        if (chartType == null) {
        	chartType = (String)graph.get("type");
        }
        
    	if("vfunnel".equalsIgnoreCase(chartType) || "hfunnel".equalsIgnoreCase(chartType)
        		||	"funnel".equalsIgnoreCase(chartType))    	
    	{
    		return true;
    	}
        
        return false;
    }
	
    /**
     * The argument must be a String or null, since it is cast to String.
     */
    private boolean isBoxplotChart(Object type) {
    	if (type == null) {
    		return false;
    	}	 
    	
    	if("boxplot".equalsIgnoreCase((String)type) || "hboxplot".equalsIgnoreCase((String)type))    	
    	{
    		return true;
    	}
        
        return false;
    }

	@Override
	public void setForeColor(String seriesColor) {
		this.seriesColor = seriesColor;
	}
	
	@Override
	public void setColorList(String colorList) {
		// The string is split on commas into a list that indexes colors by position.
		this.colorList = ListFunc.ListToArray(colorList, ",");
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public void setScales(String scales) {
		this.scales = scales;
	}
	
	@Override
	public void setPaintStyle(String paintStyle) {
		
	}
	
	@Override
	public void setMarkerStyle(String markerStyle) {
		// Validation ignores case, and the stored value is the mapped type, e.g. "MCross" is
		// stored as "cross"; an unknown name throws with the text as given.
		String mStyle = markerStyle.toLowerCase();
        if(!this.isValidMarkerStyle(mStyle))
        {
            throw new GraphCommon.InvalidMarkerStyleException(markerStyle);
        }
		this.markerStyle = markerStyles.get(mStyle);
	}
	
	@Override
	public void setDataLabelStyle(String dataLabelStyle) {
		// Known styles are stored in lowercase, e.g. "Value" becomes "value"; others keep their
		// original case and are later written as label text.
		String dataStyle = dataLabelStyle.toLowerCase();
		String mappedDataStyle = dataLabelStyles.get(dataStyle);
		
		if (mappedDataStyle != null) {
			this.dataLabelStyle = mappedDataStyle;
		}
		else {
			this.dataLabelStyle = dataLabelStyle;
		}
	}
}
