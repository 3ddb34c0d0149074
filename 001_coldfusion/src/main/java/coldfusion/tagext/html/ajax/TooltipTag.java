package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;

import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/** The tooltip tag; the form controls call setUpTooltip to give an element a tooltip. */
public class TooltipTag extends GenericTag {
	private static final long serialVersionUID = 1L;

	/** Adds the element's tooltip, its text or the URL of its source, as a data block to the assembler. */
	public static void setUpTooltip(HtmlAssembler assembler, String id, String text, String source, Writer out, int autoDismissDelay,
			int hideDelay, int showDelay, boolean preventOverlap) {
		Map<String, Object> tooltip = new LinkedHashMap<>();
		tooltip.put("target", id);
		tooltip.put("text", text);
		tooltip.put("source", source);
		assembler.appendContent(AjaxUtils.jsonBlock(id + "_tooltip", tooltip));
	}
}
