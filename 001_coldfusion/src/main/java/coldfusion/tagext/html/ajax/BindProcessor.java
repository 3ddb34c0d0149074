package coldfusion.tagext.html.ajax;

import coldfusion.runtime.ApplicationException;

import jakarta.servlet.jsp.PageContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds: an element takes its value from other fields ("{field}") or from a URL whose parameters may name fields
 * ("url:data.cfm?id={field}").
 */
public class BindProcessor {
	private static final Pattern FIELD = Pattern.compile("\\{([^{}]+)\\}");
	private String errorHandler;

	public void setErrorHandler(String errorHandler) {
		this.errorHandler = errorHandler;
	}

	/** The url, if any, and the fields that a bind expression reads. */
	public static Map<String, Object> parse(String bind) {
		Map<String, Object> parsed = new LinkedHashMap<>();
		if (bind.regionMatches(true, 0, "url:", 0, 4))
			parsed.put("url", bind.substring(4));
		else if (!FIELD.matcher(bind.trim()).matches())
			throw new InvalidBindExpressionException(bind);
		List<String> fields = new ArrayList<>();
		for (Matcher m = FIELD.matcher(bind); m.find();)
			fields.add(m.group(1).trim());
		parsed.put("fields", fields);
		return parsed;
	}

	/** Adds the element's bind, as a data block, to the assembler. */
	public void processBind(String elementId, String bindAttribute, String parentId, String bind, boolean bindOnLoad, HtmlAssembler assembler,
			int position, PageContext pageContext) {
		Map<String, Object> spec = new LinkedHashMap<>();
		spec.put("target", elementId);
		spec.put("attribute", bindAttribute == null ? "value" : bindAttribute);
		spec.put("form", parentId);
		spec.putAll(parse(bind));
		spec.put("bindOnLoad", bindOnLoad);
		spec.put("onError", errorHandler);
		assembler.appendContent(AjaxUtils.jsonBlock(elementId + "_bind", spec));
	}

	/** A bind that is neither a url: bind nor a {field} bind. */
	public static class InvalidBindExpressionException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String bind;

		public InvalidBindExpressionException(String bind) {
			this.bind = bind;
		}
	}
}
