package coldfusion.tagext.html.ajax;

import coldfusion.util.RuntimeWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** The HTML that the tags of one request add to the page: each script is imported once. */
public class HtmlAssembler {
	private static final String KEY = HtmlAssembler.class.getName();

	private final PageContext pageContext;
	private final Set<String> imported = new HashSet<>();

	private HtmlAssembler(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	/** The request's assembler; the flag does not change which one. */
	public static HtmlAssembler getInstance(PageContext pageContext, boolean flag) {
		HtmlAssembler assembler = (HtmlAssembler) pageContext.getRequest().getAttribute(KEY);
		if (assembler == null) {
			assembler = new HtmlAssembler(pageContext);
			pageContext.getRequest().setAttribute(KEY, assembler);
		}
		return assembler;
	}

	/** Writes the script element of a path under the application the first time the request imports it. */
	public void importJS(String path) {
		if (!imported.add(path))
			return;
		try {
			String context = ((HttpServletRequest) pageContext.getRequest()).getContextPath();
			pageContext.getOut().print("<script type=\"text/javascript\" src=\"" + context + path + "\"></script>\n");
		} catch (IOException e) {
			throw new RuntimeWrapper(e);
		}
	}
}
