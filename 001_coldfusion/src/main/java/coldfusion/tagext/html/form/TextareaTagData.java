/*
 * Holds a copy of a TextareaTag's attributes taken at construction and registered with the parent
 * form. Fields hold the values the tag had at that moment, so later reassignments on the tag are
 * not reflected. The exception is value, which TextareaTag updates directly. getTag always reports
 * "TEXTAREA".
 */
package coldfusion.tagext.html.form;

public class TextareaTagData extends FormFieldData {
	
	protected String tag = "TEXTAREA";
	protected String onBlur;
	protected String onKeyPress;
	protected String tooltip;
	protected String sourcefortooltip;
	protected String fontnames ;
	protected String fontformats ;
	protected String fontsizes ;
	protected boolean richtext = false;
	protected String skin ;
	protected String stylesxml;
	protected String templatesxml;
	protected String toolbar ;
	protected boolean toolbaronfocus = false;
	
	protected String basepath ;
		
	public TextareaTagData(TextareaTag tag){
		super(tag);
		this.onBlur = tag.onBlur;
		this.onKeyPress = tag.onKeyPress;
		this.tooltip	= tag.tooltip;
		this.sourcefortooltip = tag.sourcefortooltip;
		this.fontnames = tag.fontnames;
		this.fontformats = tag.fontformats;
		this.fontsizes = tag.fontsizes;
		this.richtext = tag.richtext;
		this.skin = tag.skin;
		this.stylesxml = tag.stylesxml;
		this.templatesxml = tag.templatesxml;
		this.toolbar = tag.toolbar;
		this.toolbaronfocus = tag.toolbaronfocus;
		this.basepath = tag.basepath;
	}
		
	public String getTag(){
		return tag;
	}
	public String getName(){
		return name;
	}
	
}
