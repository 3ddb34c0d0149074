package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;

import com.cydarex.cfx.CustomTag;
import com.cydarex.cfx.Query;
import com.cydarex.cfx.Request;
import com.cydarex.cfx.Response;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.DynamicAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Runs a Java custom tag, &lt;cfx_NAME ...&gt;: the class registered for cfx_NAME in the settings files
 * coldfusion/tagext/cfx.properties gets this call as its Request (the attributes, the query named by the "query"
 * attribute, its settings "cfx_NAME.setting=value") and its Response (the page's output and variables).
 */
public class CFXTag extends GenericTag implements DynamicAttributes, Request, Response {
	private static final long serialVersionUID = 1L;
	private static final Properties REGISTRY = new Properties();
	private static final Pattern VARIABLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

	static {
		try {
			for (Enumeration<URL> e = CFXTag.class.getClassLoader().getResources("coldfusion/tagext/cfx.properties"); e.hasMoreElements();)
				try (InputStream in = e.nextElement().openStream()) {
					REGISTRY.load(in);
				}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String tagName;
	private Struct attributes = new Struct();

	/** The name the tag was called by, such as "cfx_hello". */
	public void setTagName(String tagName) {
		this.tagName = tagName.toLowerCase();
	}

	public void setDynamicAttribute(String uri, String name, Object value) {
		attributes.put(name, Cast._String(value));
	}

	public int doStartTag() throws JspException {
		String className = REGISTRY.getProperty(tagName);
		if (className == null)
			throw new UnknownCustomTagException(tagName);
		try {
			CustomTag tag = (CustomTag) Class.forName(className).getDeclaredConstructor().newInstance();
			tag.processRequest(this, this);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new JspException(e);
		}
		return SKIP_BODY;
	}

	public void release() {
		super.release();
		tagName = null;
		attributes = new Struct();
	}

	// Request

	public boolean attributeExists(String name) {
		return attributes.containsKey(name);
	}

	public String getAttribute(String name) {
		return getAttribute(name, null);
	}

	public String getAttribute(String name, String def) {
		Object value = attributes.get(name);
		return value == null ? def : (String) value;
	}

	public int getIntAttribute(String name) throws NumberFormatException {
		return Integer.parseInt(getAttribute(name));
	}

	public int getIntAttribute(String name, int def) {
		try {
			return attributeExists(name) ? getIntAttribute(name) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public String[] getAttributeList() {
		return attributes.keySet().stream().map(String::valueOf).toArray(String[]::new);
	}

	/** The page's query named by the "query" attribute, under that name; null without that attribute. */
	public Query getQuery() {
		if (!attributeExists("query"))
			return null;
		QueryTable query = (QueryTable) pageContext.findAttribute(getAttribute("query"));
		if (query != null)
			query.setName(getAttribute("query"));
		return query;
	}

	public String getSetting(String name) {
		return REGISTRY.getProperty(tagName + "." + name);
	}

	/** Whether the tag was called with the "debug" attribute. */
	public boolean debug() {
		return attributeExists("debug");
	}

	// Response

	public void write(String output) {
		try {
			pageContext.getOut().print(output);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setVariable(String name, String value) throws IllegalArgumentException {
		pageContext.setAttribute(checkName(name), value);
	}

	/** Makes an empty query of the given columns a page variable and returns it. */
	public Query addQuery(String name, String[] columns) throws IllegalArgumentException {
		QueryTable query = new QueryTable(columns, null);
		query.setName(checkName(name));
		pageContext.setAttribute(name, query);
		return query;
	}

	/** Written to the page only when the tag was called with the "debug" attribute. */
	public void writeDebug(String output) {
		if (debug())
			write(output);
	}

	private static String checkName(String name) {
		if (name == null || !VARIABLE.matcher(name).matches())
			throw new IllegalArgumentException(name);
		return name;
	}

	/** No class is registered for the tag name. */
	public static class UnknownCustomTagException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String tag;

		public UnknownCustomTagException(String tag) {
			this.tag = tag;
		}
	}
}
