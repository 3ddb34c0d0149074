package coldfusion.tagext.html.ajax;

import coldfusion.util.RuntimeWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

/**
 * The HTML that the tags of one request add to the page: each script is imported once; markup gathers in a body
 * buffer and scripts in a head buffer until a tag writes them out.
 */
public class HtmlAssembler {
	private static final String KEY = HtmlAssembler.class.getName();

	private final PageContext pageContext;
	private final Set<String> imported = new HashSet<>();
	private final StringBuilder body = new StringBuilder();
	private final StringBuilder head = new StringBuilder();
	private StringBuilder current = body;
	private int id;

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

	/** A number unique in the request, counted from 1. */
	public int getId() {
		return ++id;
	}

	public void appendContent(String s) {
		current.append(s);
	}

	public void newLine() {
		appendContent("\n");
	}

	public void openDivTag(String id, String cssClass, String style) {
		appendContent("<div id=\"" + id + "\"" + (cssClass == null ? "" : " class=\"" + cssClass + "\"")
				+ (style == null || style.isEmpty() ? "" : " style=\"" + style + "\"") + ">");
	}

	public void closeDivTag() {
		appendContent("</div>");
	}

	/** Starts a script: what is appended up to closeScriptTag goes to the head buffer. */
	public void openScriptTag() {
		current = head;
		appendContent("<script type=\"text/javascript\">");
	}

	public void closeScriptTag() {
		appendContent("</script>\n");
		current = body;
	}

	/** Writes the body buffer and empties it. */
	public void writeHtml(Writer out) throws IOException {
		out.write(body.toString());
		body.setLength(0);
	}

	/** Writes the head buffer and empties it. */
	public void writeHead(Writer out) throws IOException {
		out.write(head.toString());
		head.setLength(0);
	}
}
