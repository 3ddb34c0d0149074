/*
 * Renders a slider form control as an empty placeholder div and then a generated script, working
 * only when format is "html" (any case). doStartTag checks that Ajax is enabled, applies an
 * optional range string to min and max, and validates the one size attribute allowed for the
 * chosen orientation. It then writes the div, using the id and style from an AjaxSliderHelper it
 * creates. doEndTag emits the helper's output only if doStartTag created that helper, so the two
 * calls must run in that order. release resets every attribute so the instance can be reused.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.server.felix.FelixUtil;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.AjaxSliderHelper;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.validation.IllegalRangeException;

import jakarta.servlet.jsp.JspException;

import java.io.IOException;
import java.util.List;

/**
 * The three inner exception classes only record which attribute was rejected, and the tag's
 * methods throw them to report invalid markup.
 */
public class SliderTag extends GenericTag {
	
	protected int MINIMUM_WIDTH = 50;
	protected int MAXIMUM_WIDTH = 100;

	protected Double min;
	protected Double max;
	protected String name;
	protected String value = "";
	protected String width;
	protected String height;
	protected String validate = "";
	protected String onError = "_CF_onError";
	protected FormParent _parent;
	protected FormTag _parentFormTag;
	
	private static final String DEFAULT_FORMAT = "html" ;
	
	protected String labelPrefix = "";
	protected String labelSuffix = "";
	/**
	 * Field initializers run before the constructor sets min, so scale starts with whatever min
	 * holds at this point.
	 */
	protected Double scale = min;
	protected boolean vertical = false;
	protected String body;

	protected String format = DEFAULT_FORMAT;
	protected String onChange;
	protected String onDrag;
	
	private boolean clickToChange = false;
	private String increment;
	private boolean tip = true;
	protected String range = "";
	
	protected AjaxSliderHelper ajaxSliderHelper;
	
	/**
	 * Defaults give a range of 0 to 100 until the min, max or range attributes override it.
	 */
	public SliderTag() {
		setMin(new Double("0"));
		setMax(new Double("100"));
	}

	/**
	 * Makes the slider start at its lower bound, for example "0.0" with the constructor defaults.
	 */
	public void setDefValue(){
		value = Cast._String(min);
	}
	public void setName(String s) {
		name = s.trim();
	}
	public String getFormat(){
		return format;
	}
	public boolean isVertical(){
		return vertical;
	}
	public void setFormat(String format) {
		// Trimming lets " html " still match the case-insensitive check in doStartTag.
		format = format.trim();
		this.format = format;
	}
	public String getName(){
		return name;
	}
	public void setValue(String s) {
		value = s;
	}
	public void setOnerror(String s) {
		onError = s;
	}
	public void setOnChange(String s) {
		this.onChange = s;
	}
	public String getOnChange(){
		return this.onChange;
	}	
	public void setOnDrag(String s) {
		this.onDrag = s;
	}
	public String getOnDrag(){
		return this.onDrag;
	}
	public void setMax(double m) {
		max = m;
	}
	public void setMin(double m) {
		min = m;
	}
	public boolean getClickToChange() {
		return this.clickToChange;
	}
	public String getIncrement() {
		return this.increment;
	}
	public void setIncrement(String inc) {
		this.increment = inc;
	}
	public boolean getTip(){
		return this.tip;
	}
	public void setTip(boolean tip){
		this.tip = tip;
	}
	public void setScale(double i){
		scale = new Double(i);
	}
	public void setHeight(String h) {
		height = h;
	}
	public void setWidth(String w) {
		width = w;
	}
	public void setVertical(boolean b) {
		vertical = b;
	}	
	public String getRange() {
		return range;
	}
	public void setRange(String range) {
		this.range = range;
	}
	public Double getMin() {
		return min;
	}
	
	public Double getMax() {
		return max;
	}
	public String getHeight() {
		return height;
	}
	public String getValue() {
		return value;
	}
	public String getWidth(){
		return width;
	}
	public String getValidate(){
		return validate;
	}
	public void setValidate(String validate){
		this.validate = validate;
	}
	
	public int doStartTag() throws JspException {
		onTagStart();
		FelixUtil.checkAjaxEnabled();
		 
		// With any other format no helper is created, so doEndTag writes nothing for this tag.
		if(format.equalsIgnoreCase("html")){
			// parse the range in case it's been passed
			if (range!=null && range.length() > 0)
				parseRange();
					
			HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, true);		
			ajaxSliderHelper = new AjaxSliderHelper(this, pageContext);
			htmlAssembler.newLine();
//			write  width and height
			
			if ( vertical ) {
				// A vertical slider takes its length from height, and its width is fixed at 20
				// below.
				if (width != null ) {
					throw new InvalidVerticalAttribException("Width", isVertical());
				}
				int h;
				setWidth(String.valueOf(20));
				if (height != null ) {
					height = height.trim();
					int ptIndex=  height.indexOf("pt") ;
					int pxIndex =  height.indexOf("px");
					
					// Drops the last two characters whenever a unit is found after position 0. For
					// example, "120px" becomes "120" and parses to 120. A bare "px" has index 0,
					// is left unchanged and then fails to parse.
					if (ptIndex > 0 || pxIndex > 0) {
						height = height.substring(0, height.length() - 2);
						
					} 
					// error checks
					h = 0;
					try {
						h = Integer.parseInt(height);
						
					} catch (Exception e) {
						throw new InvalidSliderSizeException("HEIGHT");
					}
					// Zero or negative sizes are rejected, as are non-numeric ones.
					if (h <= 0) {
						throw new InvalidSliderSizeException("HEIGHT");
					}
				}
			}
			else {
				// A horizontal slider takes its length from width, and its height is fixed at 20.
				if (height != null ) {
					throw new InvalidVerticalAttribException("Height", isVertical());
				}
				int w;
				setHeight(String.valueOf(20));
				if (width != null ) {
					width = width.trim();
					int ptIndex=  width.indexOf("pt") ;
					int pxIndex =  width.indexOf("px");
					
					if (ptIndex > 0 || pxIndex > 0) {
						width = width.substring(0, width.length() - 2);
						
					}
					// error checks
					 w = 0;
					try {
						w = Integer.parseInt(width);
						
					} catch (Exception e) {
						throw new InvalidSliderSizeException("WIDTH");
					}
					if (w <= 0) {
						throw new InvalidSliderSizeException("WIDTH");
					}
				}
			}
			// The div is written empty; the helper's output from doEndTag is what fills it.
			htmlAssembler.openDivTag(ajaxSliderHelper.getDivId(), null, ajaxSliderHelper.getStyle());			
			htmlAssembler.closeDivTag();
			try {
				htmlAssembler.writeHtml(out);
			} catch (IOException ioEx) {
				throw new JspException(ioEx);
			}
		}
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException{
		// The helper is null when format was not "html", so the end tag then only finishes tag
		// handling.
		if(ajaxSliderHelper != null){			
			try{
				ajaxSliderHelper.generate(out);
			}
			catch(IOException e){
				throw new JspException(e);
			}
		}
		
		onTagEnd();
		return EVAL_PAGE;
	}
	
	
	public void parseRange() {
		// rangeStr is used only when the range contains no comma. The other branches slice the raw
		// range around its last comma.
		String rangeStr = CFPage.ReplaceList(range, "(,)"," , ");
		
		int sep = range.lastIndexOf(",");
		
		try {
			
			// Examples traced: "5" sets min to 5.0; ",8" sets only max to 8.0; "2," sets only min
			// to 2.0; "2, 8" sets min 2.0 and max 8.0. A bound that is not set keeps its previous
			// value.
			if (sep == -1) {
				// should be a single number (e.g. 5), taken as min
				min = new Double(rangeStr.trim());
			}
			else if (sep == 0) {
				// should be ", 8", i.e. empty min, max of 8
				max = new Double(range.substring(sep+1, range.length()).trim());
			}
			else if (sep+1 == range.length()) {
				// should be "2," i.e. min of 2, empty max
				min = new Double(range.substring(0, sep).trim());
			}
			else {
				// should be "2, 8", i.e. min of 2, max of 8
				min = new Double(range.substring(0, sep).trim());
				max = new Double(range.substring(sep+1, range.length()).trim());
			}
		}
		catch (Exception ex) {
			// Any number that fails to parse, such as "a,8", is reported as an invalid Range
			// attribute.
			throw new IllegalRangeException(range, "Range", "CFInput");
		}
	}

	public void release(){
		super.release();
		// Both bounds become 0.0, not the constructor's 0 and 100, so scale below also becomes
		// 0.0.
		min = 0.0;
		max = 0.0;
		name = null;
		value = "";
		width = null;
		height = null;
		validate = "";
		labelPrefix = "";
		labelSuffix = "";
		scale = min;
		vertical = false;
		body = null;
		onChange = null;
		onDrag = null;
		clickToChange = false;
		increment = "0";
		tip = true;
		range = "";
		ajaxSliderHelper = null;
	}
	
	
		
	public class InvalidVerticalAttribException extends TagValidationException {
		public String attribName;
		public boolean vv;
		public InvalidVerticalAttribException(String attributeName, boolean vertval) {
			this.attribName= attributeName;
			this.vv = vertval;
			
		}
	}
	public class InvalidSliderSizeException extends TagValidationException {
		public String attribName;
		public InvalidSliderSizeException(String attributeName) {
			this.attribName = attributeName;
		}
		
	}
	
	/**
	 * Both lists are joined with commas and lowercased for the error message.
	 */
	public class InvalidHtmlSliderAttributeException extends TagValidationException {
		public String notAllowed;
		public String allowed;
		public InvalidHtmlSliderAttributeException(List allowed, List notAllowed) {
			this.notAllowed = ArrayUtil.ArrayToList(notAllowed, ",").toLowerCase();
			this.allowed = ArrayUtil.ArrayToList(allowed, ",").toLowerCase();
		}
	}
	
}
