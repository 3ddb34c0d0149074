package coldfusion.tagext.html.ajax;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.JSONUtils;

/**
 * What the AJAX helpers share. The client-side scripts are not part of this program: the helpers write plain
 * markup and JSON data blocks that a page's own script can read by their id.
 */
public class AjaxUtils {

	/** A script element of type application/json holding the data as JSON. */
	public static String jsonBlock(String id, Object data) {
		return "<script type=\"application/json\" id=\"" + id + "\">" + JSONUtils.serializeJSON(data).replace("</", "<\\/") + "</script>\n";
	}

	/** The CSS of a width and height, either of which may be null; a plain number is in pixels. */
	public static String sizeStyle(String width, String height) {
		return (width == null ? "" : "width:" + css(width) + ";") + (height == null ? "" : "height:" + css(height) + ";");
	}

	private static String css(String value) {
		return value.trim().matches("[0-9.]+") ? value.trim() + "px" : value.trim();
	}

	/** An attribute of an AJAX tag is given but blank. */
	public static class AjaxTagInvalidAttributeException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String attr;
		public String tag;

		public AjaxTagInvalidAttributeException(String attr, String tag) {
			this.attr = attr;
			this.tag = tag;
		}
	}
}
