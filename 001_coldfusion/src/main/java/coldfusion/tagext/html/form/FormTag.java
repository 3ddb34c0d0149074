package coldfusion.tagext.html.form;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.tagext.html.ajax.HtmlAssembler;

import jakarta.servlet.jsp.JspException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * cfform: a form element around its body. It keeps the fields of the controls inside it by their posted names, and
 * ends with their validation settings as a data block.
 */
public class FormTag extends GenericTag implements FormParent {
	private static final long serialVersionUID = 1L;

	String name;
	/** HTML or XML, upper-cased. */
	String format = "HTML";
	/** Whether the controls show the values posted to the page. */
	boolean preserveData;
	private String action;
	private String method = "post";
	private final Map<String, FormFieldData> children = new LinkedHashMap<>();

	public void setName(String name) {
		this.name = name.trim();
	}

	public void setFormat(String format) {
		this.format = format.trim().toUpperCase();
	}

	public void setPreserveData(boolean preserveData) {
		this.preserveData = preserveData;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** The id attribute; null when it is not given. */
	public String getIdAttribute() {
		return id;
	}

	public void addChild(FormFieldData field) {
		children.put(field.getName(), field);
	}

	/** A form without a name gets CFForm_ and a number. The form posts to its own page unless action says otherwise. */
	public int doStartTag() throws JspException {
		onTagStart();
		if (name == null)
			name = "CFForm_" + HtmlAssembler.getInstance(pageContext, false).getId();
		print("<form name=\"" + name + "\" id=\"" + (id == null ? name : id) + "\" action=\"" + (action == null ? request.getRequestURI() : action)
				+ "\" method=\"" + method + "\">\n");
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (FormFieldData f : children.values()) {
			Map<String, Object> field = new LinkedHashMap<>();
			field.put("tag", f.getTag());
			field.put("required", f.required);
			field.put("validate", f.validate);
			field.put("maxLength", f.maxLength);
			field.put("message", f.message);
			fields.put(f.getName(), field);
		}
		print(AjaxUtils.jsonBlock((id == null ? name : id) + "_fields", fields) + "</form>");
		onTagEnd();
		return EVAL_PAGE;
	}

	private void print(String s) throws JspException {
		try {
			out.print(s);
		} catch (IOException e) {
			throw new JspException(e);
		}
	}
}
