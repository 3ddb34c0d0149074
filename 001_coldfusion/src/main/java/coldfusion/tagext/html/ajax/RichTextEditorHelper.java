/*
 * Gathers a textarea's rich-text settings, in a fixed key order, into a JSON data block named
 * after the element id plus "_editor". It appends the block to the request's shared assembler, so
 * nothing is written until a tag flushes the assembler.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.tagext.html.form.TextareaTag;

import jakarta.servlet.jsp.PageContext;

import java.util.LinkedHashMap;
import java.util.Map;

/** The rich-text editor of a textarea: its settings, as a data block, for the editor script to read. */
public class RichTextEditorHelper {

	public static void setUpRichTextEditor(String id, String name, TextareaTag tag, PageContext pageContext, Map props) {
		Map<String, Object> editor = new LinkedHashMap<>();
		editor.put("target", id);
		editor.put("name", name);
		editor.put("toolbar", tag.getToolbar());
		editor.put("toolbarOnFocus", tag.getToolbaronfocus());
		editor.put("skin", tag.getSkin());
		editor.put("basePath", tag.getBasePath());
		editor.put("fontNames", tag.getFontnames());
		editor.put("fontSizes", tag.getFontsizes());
		editor.put("fontFormats", tag.getFontformats());
		editor.put("stylesXml", tag.getStylesxml());
		editor.put("templatesXml", tag.getTemplatesxml());
		editor.put("width", tag.getWidth());
		editor.put("height", tag.getHeight());
		// getInstance creates the assembler on first use in the request, so this block joins
		// whatever the other controls have already appended.
		HtmlAssembler.getInstance(pageContext, true).appendContent(AjaxUtils.jsonBlock(id + "_editor", editor));
	}
}
