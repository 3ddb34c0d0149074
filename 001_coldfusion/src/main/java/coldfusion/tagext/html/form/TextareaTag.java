/*
 * Renders a textarea form field, optionally as a rich text editor, inside a parent form.
 * doStartTag finds the form parent and registers a TextareaTagData snapshot of the attributes with
 * it. It then rejects editor-only attributes on a plain textarea, or blank editor attributes on a
 * rich one. doAfterBody takes the body text as the value and lets preserved FORM scope data
 * override it, updating the snapshot as well. When the parent form's format is "HTML", doEndTag
 * builds the element with HtmlAssembler, adding length and onBlur validation script, the required
 * flag, tooltip, bind and editor setup. It then resets all fields.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.tagext.html.ajax.BindProcessor;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.RichTextEditorHelper;
import coldfusion.tagext.html.ajax.TooltipTag;
import coldfusion.tagext.validation.IllegalDuplicateAttributeException;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.BodyTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TextareaTag extends FormChildTag implements BodyTag {
	protected String onBlur; // user defined onBlur
	protected String onKeyPress; // user defined onKeyPress
	protected TextareaTagData tagData;
	protected String body;
	protected String tooltip;
	protected String sourcefortooltip;
	protected String fontnames;
	protected String fontformats;
	protected String fontsizes;
	protected boolean richtext = false;
	protected String basepath;
	protected String skin;
	protected String stylesxml;
	protected String templatesxml;
	protected String toolbar;
	protected boolean toolbaronfocus = false;
	protected String tagId;// id of the rendered textarea
	/**
	 * A separate flag is needed because false is both the default and a value the user can set
	 * explicitly.
	 */
	private boolean toolbaronfocusPresent = false; // toolbaronfocus can be true or false.

	/**
	 * Upper-case names of the editor-only attributes. They are listed in error messages and
	 * skipped when writing element attributes for a rich textarea.
	 */
	private static List textAreaNotAllowedAttributes = new ArrayList();
	/**
	 * Skin names handled as built-ins; setSkin never stores them.
	 */
	private static List<String> PRE_DEFINED_SKINS = Arrays.asList(new String[] { "DEFAULT", "OFFICE2003", "SILVER", "MOONO" });

	static {
		textAreaNotAllowedAttributes.add("FONTNAMES");
		textAreaNotAllowedAttributes.add("FONTFORMATS");
		textAreaNotAllowedAttributes.add("FONTSIZES");
		textAreaNotAllowedAttributes.add("SKIN");
		textAreaNotAllowedAttributes.add("STYLESXML");
		textAreaNotAllowedAttributes.add("TEMPLATESXML");
		textAreaNotAllowedAttributes.add("TOOLBAR");
		textAreaNotAllowedAttributes.add("TOOLBARONFOCUS");
		textAreaNotAllowedAttributes.add("WIDTH");
		textAreaNotAllowedAttributes.add("HEIGHT");
	}

	public TextareaTag() {
		super(FormTag.class);
		setType("textarea");
	}

	public void setName(String s) {
		super.setName(s.trim());
	}

	public void setLabel(String s) {
		super.setLabel(s);
	}

	public void setValue(String s) {
		super.setValue(s);
	}
	
	public void setTooltip(String tooltip){
		this.tooltip = tooltip;
	}

	public void setSourcefortooltip(String tooltipsource) {
		this.sourcefortooltip = tooltipsource;
	}

	public void setRequired(boolean b) {
		super.setRequired(b);
	}

	public void setMessage(String s) {
		super.setMessage(s);
	}

	public void setPattern(String s) {
		super.setPattern(s);
	}

	public void setRange(String s) {
		super.setRange(s);
	}

	public void setValidate(String s) {
		super.setValidate(s);
	}

	public void setValidateat(String s) {
		super.setValidateat(s);
	}

	public void setOnError(String s) {
		super.setOnError(s);
	}

	public void setOnValidate(String s) {
		super.setOnValidate(s);
	}

	public void setMaxLength(int i) {
		super.setMaxLength(i);
	}

	public void setOnkeypress(String s) {
		onKeyPress = s;
	}

	public void setBind(String s) {
		super.setBind(s);
	}

	public void setOnBindError(String onBindError) {
		super.setOnBindError(onBindError);
	}

	public void setBindOnLoad(boolean b) {
		super.setBindOnLoad(b);
	}

	public void setBindAttribute(String a) {
		super.setBindAttribute(a);
	}
	
	public String getFontformats() {
		return this.fontformats;
	}

	public void setFontformats(String fontformats) {
		this.fontformats = fontformats;
	}

	public String getFontnames() {
		return this.fontnames;
	}

	public void setFontnames(String fontnames) {
		this.fontnames = fontnames;
	}

	public String getFontsizes() {
		return this.fontsizes;
	}

	public void setFontsizes(String fontsizes) {
		this.fontsizes = fontsizes;
	}

	public boolean isRichtext() {
		return this.richtext;
	}

	public void setRichtext(boolean richtext) {
		this.richtext = richtext;
		// Switches the field type for rich text. doEndTag sets it back to "textarea" afterwards.
		if (this.richtext)
			setType("richtext");
	}

	public String getBasePath() {
		return this.basepath;
	}

	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}

	public String getSkin() {
		return skin;
	}

	public void setSkin(String skin) {
		// Compared case-insensitively. "silver" leaves skin null, so validateAttributes does not
		// flag it, while "custom" is stored.
		if (skin != null && PRE_DEFINED_SKINS.contains(skin.toUpperCase()) == false) {
			this.skin = skin;
		}
	}

	public String getStylesxml() {
		return this.stylesxml;
	}

	public void setStylesxml(String stylesxml) {
		this.stylesxml = stylesxml;
	}

	public String getTemplatesxml() {
		return this.templatesxml;
	}

	public void setTemplatesxml(String templatesxml) {
		this.templatesxml = templatesxml;
	}

	public String getToolbar() {
		return this.toolbar;
	}

	public void setToolbar(String toolbar) {
		this.toolbar = toolbar;
	}

	public boolean getToolbaronfocus() {
		return this.toolbaronfocus;
	}

	public void setToolbaronfocus(boolean toolbaronfocus) {
		this.toolbaronfocus = toolbaronfocus;
		this.toolbaronfocusPresent = true;
	}

	public void setAttributecollection(Map o) {
		// ONBLUR is taken out before the map reaches the parent class, so that it lands in onBlur
		// and can be combined with the generated validation handler. Only the exact upper-case key
		// matches.
		if (o.containsKey("ONBLUR")) {
			onBlur = o.get("ONBLUR").toString();
			o.remove("ONBLUR");
		}
		super.setAttributecollection(o);
	}

	public int doStartTag() throws JspException {
		onTagStart();
		_parent = findFormParent();
		// The snapshot is taken before the body runs, so doAfterBody must write later value
		// changes into tagData directly.
		tagData = new TextareaTagData(this);

		_parent.addChild(tagData);
		validateAttributes();
		return EVAL_BODY_AGAIN;
	}

	private void validateAttributes() {

		// On a plain textarea only the first offending attribute, in this fixed order, is
		// reported. basepath is not checked in this branch.
		if (richtext == false) {
			if (fontnames != null) {
				throw new InvalidAttributeTextAreaException("FONTNAMES",textAreaNotAllowedAttributes);
			}
			else if (fontsizes != null) {
				throw new InvalidAttributeTextAreaException("FONTSIZES",textAreaNotAllowedAttributes);
			}
			else if (fontformats != null) {
				throw new InvalidAttributeTextAreaException("FONTFORMATS",textAreaNotAllowedAttributes);
			}
			else if (skin != null) {
				throw new InvalidAttributeTextAreaException("SKIN",textAreaNotAllowedAttributes);
			}
			else if (stylesxml != null) {
				throw new InvalidAttributeTextAreaException("STYLESXML",textAreaNotAllowedAttributes);
			}
			else if (templatesxml != null) {
				throw new InvalidAttributeTextAreaException("TEMPLATESXML",textAreaNotAllowedAttributes);
			}
			else if (toolbar != null) {
				throw new InvalidAttributeTextAreaException("TOOLBAR",textAreaNotAllowedAttributes);

			}
			else if (toolbaronfocusPresent) {
				throw new InvalidAttributeTextAreaException("TOOLBARONFOCUS",textAreaNotAllowedAttributes);
			}

		}
		else {
			// In rich text mode these attributes may be omitted (null), but a blank or
			// whitespace-only value is rejected.
			if (stylesxml != null && stylesxml.trim().equals("")) {
				throw new AjaxUtils.AjaxTagInvalidAttributeException("stylesxml", "CFTEXTAREA");
			}
			if (templatesxml != null && templatesxml.trim().equals("")) {
				throw new AjaxUtils.AjaxTagInvalidAttributeException("templatesxml", "CFTEXTAREA");
			}
			if (skin != null && skin.trim().equals("")) {
				throw new AjaxUtils.AjaxTagInvalidAttributeException("skin", "CFTEXTAREA");
			}
			if (basepath != null && basepath.trim().equals("")) {
				throw new AjaxUtils.AjaxTagInvalidAttributeException("basepath", "CFTEXTAREA");
			}
		}
	}

	public int doAfterBody() throws JspException {
		// Returning SKIP_BODY below means the body is evaluated once and processed only here.
		BodyContent body = bodyContent;
		// Value cannot coexist with body content
		if (value != null && value.length() > 0 && body.getString().length() > 0){
			// For example, value="a" with body text "b" fails here, while an empty value with body
			// "b" uses "b".
			throw new IllegalDuplicateAttributeException("CFTextArea", "Value", "");
		}
		if (body.getString().length() > 0) {
			String thisBody = body.getString();
			setValue(thisBody);
			tagData.value = thisBody;
			// Clearing stops the raw body text from also being written to the page output.
			body.clearBody();
		}
		// PRESERVEDATA
		if (_parentFormTag.preserveData) {
			Scope scope = (Scope)((NeoPageContext)pageContext).SymTab_findBuiltinScope("FORM");
			if (scope.containsKey(name)) {
				String val = scope.get(name).toString();
				setValue(val);
				tagData.value = val;
			}
		}

		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		if(_parentFormTag.format.equals("HTML")) {
			HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
			try {			
				htmlAssembler.appendContent("<textarea name=\"" + name + "\" ");		
				String richtextid = null;
				// A rich textarea always gets a generated "cf_textarea" id and drops any user id.
				// Otherwise the user id stays, written by the loop below, or the name is used as
				// the id.
				if( richtext ){
					richtextid = "cf_textarea" + htmlAssembler.getId();
					htmlAssembler.appendContent(" id=\"" + richtextid + "\" ");
					props.remove("id");
					this.tagId = richtextid;
				} 
				else if (!props.containsKey("id")) {
					htmlAssembler.appendContent(" id=\"" + name + "\" ");
					this.tagId = name;
				}
				else{
					this.tagId = Cast._String(props.get("id"));
				}
				Iterator keys = props.keySet().iterator();
				while (keys.hasNext()) {
					String thisKey = String.valueOf(keys.next());
					String thisValue = String.valueOf(props.get(thisKey));
					// Empty values are not written. In rich text mode, keys found in the
					// upper-case editor-only list are left out too.
					if (thisValue.length() > 0) {
						if(richtext && textAreaNotAllowedAttributes.contains(thisKey)) {
							// rich text editor attributes are not written as element properties
							continue;
						}
						htmlAssembler.appendContent(thisKey.toLowerCase() + "=\"" + thisValue + "\" ");
					}
				}
				// The key-press guard is added only when onBlur validation includes MAXLENGTH with
				// a positive maxLength. It blocks input once the length reaches maxLength unless
				// the key code is 8, and appends the user's own onKeyPress script after it.
				if (validateAt_onBlur && maxLength > 0 && validate.indexOf("MAXLENGTH") != -1) {
					String userOnKeyPress;
					if (onKeyPress != null) {
						userOnKeyPress = onKeyPress;
					} else {
						userOnKeyPress = "";
					}
					htmlAssembler.appendContent("onKeyPress=\"return (window.event.keyCode != 8 && this.value.length >= "+ maxLength + ") ? false : true; " + userOnKeyPress + "\" ");
				}
				String usersOnBlur;
				if (onBlur != null) {
					usersOnBlur = onBlur;
				} else {
					usersOnBlur = "";
				}		
				// The four validation branches differ only in whether pattern and min/max are
				// passed to the script helper. A missing bound is sent as the string "null", and
				// the user's onBlur script runs before the generated check.
				if (validate != null && validateAt_onBlur && pattern != null && (min != null || max != null)) {
					String thisMin = min == null ? "null" : min.toString();
					String thisMax = max == null ? "null" : max.toString();
					htmlAssembler.appendContent( " onBlur=\""+ usersOnBlur+ JavascriptHelper.getOnBlur(this, validate, message,pattern, thisMin, thisMax,String.valueOf(maxLength), required) + "\"");
				} else if (validate != null && validateAt_onBlur && pattern != null) {
					htmlAssembler.appendContent(" onBlur=\"" + usersOnBlur + JavascriptHelper.getOnBlur(this, validate,message, pattern, null, null,String.valueOf(maxLength),required) + "\"");
				} else if (validate != null && validateAt_onBlur && (min != null || max != null)) {
					String thisMin = min == null ? "null" : min.toString();
					String thisMax = max == null ? "null" : max.toString();
					htmlAssembler.appendContent(" onBlur=\""+ usersOnBlur	+ JavascriptHelper.getOnBlur(this, validate, message,null, thisMin , thisMax , 	String.valueOf(maxLength), required) + "\"");
				} else if (validate != null && validateAt_onBlur) {
					htmlAssembler.appendContent(" onBlur=\"" + usersOnBlur + JavascriptHelper.getOnBlur(this, validate, message,	null, null, null, String.valueOf(maxLength), required)	+ "\"");
				} else if (onBlur != null) { // no onBlur validation, so only the user's handler
					htmlAssembler.appendContent("onBlur=\"" + onBlur + "\" ");
				}				
				htmlAssembler.appendContent(">");
				// The body or value text is entity-encoded so it cannot close the element early.
				htmlAssembler.appendContent(encodeText(value) + "</textarea>");
				
				if (required) {
					htmlAssembler.openScriptTag();
					// The flag is keyed by the id actually written, which for rich text is the
					// generated one.
					htmlAssembler.appendContent("if (window.ColdFusion) ColdFusion.required['" + this.tagId+ "']=true;");
					htmlAssembler.closeScriptTag();
					htmlAssembler.writeHead(out);
				}
				
				// Tooltips and binds target the user id, or else the name, even when rich text
				// generated a different element id.
				String tagId = null;
				if(props.containsKey("id")){
					tagId = props.get("id").toString();
				}
				if(tagId == null)tagId = name;
				if (this.tooltip != null || this.sourcefortooltip != null) {
					htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
					TooltipTag.setUpTooltip(htmlAssembler, tagId,this.tooltip,this.sourcefortooltip, pageContext.getOut(), -1, -1, -1, true);
				}

				if (this.bind != null) {
					String parentId = _parentFormTag.getIdAttribute();
					// The bind falls back to the parent form's name when the form has no id
					// attribute.
					if (parentId == null)
						parentId = _parentFormTag.name;
					BindProcessor bp = new BindProcessor();
					bp.setErrorHandler(onBindError);
					bp.processBind(tagId, this.bindAttribute, parentId,this.bind, this.bindOnLoad, htmlAssembler, -1,pageContext);
				}
				
				if (richtext) {
					RichTextEditorHelper.setUpRichTextEditor(richtextid, name, this, pageContext, props);
				}
				// Output is flushed only after the tooltip, bind and editor setup have added their
				// content to the assembler.
				htmlAssembler.writeHtml(out);
				htmlAssembler.writeHead(out);
			} 
			catch (IOException ex) {
				throw new JspException(ex);
			}
		}

		// The parent's end handling runs first. The resets then return every attribute to its
		// default so the next use of this instance starts clean.
		super.doEndTag();
		setType("textarea");

		onBlur = null;
		onKeyPress = null;
		tagData = null;
		body = null;
		message = null;
		tooltip = null;
		sourcefortooltip = null;
		fontnames = null;
		fontformats = null;
		fontsizes = null;
		richtext = false;
		basepath = null;
		skin = null;
		stylesxml = null;
		templatesxml = null;
		toolbar = null;
		toolbaronfocus = false;
		toolbaronfocusPresent = false;
		tagId = null;
		onTagEnd();

		return EVAL_PAGE;
	}

	public void release() {
		super.release();
	}

	/**
	 * Escapes & < > " and ', and returns null unchanged. For example, a<"b" becomes
	 * a&lt;&quot;b&quot;.
	 */
	private static String encodeText(String s) {
		if (s == null) {
			return s;
		}
		// Sixteen extra characters leave room for a few entities before the buffer has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public class InvalidAttributeTextAreaException extends TagValidationException {		
		public String attrName;
		public String notAllowed;
		public InvalidAttributeTextAreaException(String attrName , List notAllowed) {
			this.attrName= attrName;
			// The not-allowed list is joined with commas and upper-cased for the error message.
			this.notAllowed = ArrayUtil.ArrayToList(notAllowed, ",").toUpperCase();
		}

	}

}
