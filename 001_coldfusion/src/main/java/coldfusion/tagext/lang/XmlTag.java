/*
 * Parses the text of a cfxml tag body into an XML document and stores it in the page under the
 * name given by variable. doAfterBody captures the buffered body once, and doEndTag trims and
 * parses it with the case-sensitivity and parser options set as attributes.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.util.Map;

public final class XmlTag extends GenericTag implements TryCatchFinally,
		BodyTag {
	protected String variable;

	protected String varStr;

	protected String action;

	protected boolean caseSensitive = false;

	private Map parserOptions;

	public void setCaseSensitive(boolean b) {
		this.caseSensitive = b;
	}

	public boolean isCaseSensitive() {
		return this.caseSensitive;
	}

	public void setVariable(String v) {
		variable = v;
	}

	public String getVariable() {
		return variable;
	}

	public Map getParserOptions() {
		return parserOptions;
	}

	public void setParserOptions(Map parserOptions) {
		this.parserOptions = parserOptions;
	}

	public int doStartTag() throws JspException {
		super.onTagStart();
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * Captures the buffered body text. Returning SKIP_BODY evaluates the body only once.
	 */
	public int doAfterBody() throws JspException {
		if (bodyContent != null)
			varStr = bodyContent.getString();
		return SKIP_BODY;
	}

	/**
	 * variable is checked only here, after the body has run; a missing or empty body parses as an
	 * empty string.
	 */
	public int doEndTag() throws JspException {
		if (variable == null)
			throw new RequiredAttributesException("CFXML", "variable");

		if (null == varStr)
			varStr = "";

		XmlNodeList doc = XmlProcessor.parse(varStr.trim(), caseSensitive,
				parserOptions);

		pageContext.setAttribute(variable, doc);
		super.onTagEnd();
		return EVAL_PAGE;
	}

	public void release() {
        variable = null;
		varStr = null;
		action = null;
		caseSensitive = false;

		super.release();
	}

	/**
	 * Exceptions from the body are rethrown unchanged, and doFinally has no cleanup.
	 */
	public void doCatch(Throwable ex) throws Throwable {
		throw ex;
	}

	public void doFinally() {
	}
}
