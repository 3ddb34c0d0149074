package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.beans.TagAttribute;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyTagSupport;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Base of the language's tag handlers. */
public abstract class GenericTag extends BodyTagSupport {
	private static final long serialVersionUID = 1L;

	protected transient JspWriter out;
	protected transient FusionContext fContext;
	protected transient HttpServletRequest request;
	protected transient HttpServletResponse response;
	/** The name the tag was called by when it runs as a function; null when it runs as a tag. */
	protected String calledName;

	/** Checks that the sandbox lets this tag run, then takes the page's writer, request and response. */
	@SuppressWarnings("removal")
	public void setPageContext(PageContext pc) {
		Permission p = getPermission();
		SecurityManager sm = System.getSecurityManager();
		if (p != null && sm != null)
			sm.checkPermission(p);
		super.setPageContext(pc);
		out = pc.getOut();
		request = (HttpServletRequest) pc.getRequest();
		response = (HttpServletResponse) pc.getResponse();
		fContext = FusionContext.getCurrent();
	}

	/** The permission this tag needs to run; null for a tag that any page may run. */
	protected Permission getPermission() {
		return null;
	}

	/** Called as the tag starts; the base does no per-tag bookkeeping. */
	protected void onTagStart() {
	}

	/** Called as the tag ends, also after release(); the base does no per-tag bookkeeping. */
	protected void onTagEnd() {
	}

	/** Called as the tag ends, with the attributes the monitoring side records. */
	protected void onTagEnd(List<TagAttribute> attributes) {
		onTagEnd();
	}

	/** Pairs each name with the value at the same place. */
	protected List<TagAttribute> captureAttributes(List<String> names, List<String> values) {
		List<TagAttribute> attributes = new ArrayList<>();
		for (int i = 0; i < names.size(); i++)
			attributes.add(new TagAttribute(names.get(i), values.get(i)));
		return attributes;
	}

	protected String convertUpperCase(String s) {
		return s == null ? null : s.toUpperCase();
	}

	public FusionContext getfContext() {
		return fContext;
	}

	/** The tag's name in pages: "ThrowTag" is "cfthrow". */
	public String tagNameFromClass() {
		String name = getClass().getSimpleName();
		if (name.endsWith("Tag"))
			name = name.substring(0, name.length() - 3);
		return "cf" + name.toLowerCase();
	}

	public void release() {
		super.release();
		out = null;
		fContext = null;
		request = null;
		response = null;
	}
}
