package coldfusion.tagext.html.form;

import coldfusion.runtime.ListFunc;
import coldfusion.runtime.Struct;
import coldfusion.tagext.ChildTag;

import jakarta.servlet.jsp.tagext.DynamicAttributes;
import jakarta.servlet.jsp.tagext.Tag;

import java.util.Map;

/** A form control: it runs only inside a form, and shares these attributes with the other controls. */
public abstract class FormChildTag extends ChildTag implements DynamicAttributes {
	private static final long serialVersionUID = 1L;

	protected String type;
	protected String name;
	protected String label;
	protected String value = "";
	protected boolean required;
	protected String message;
	protected String pattern;
	/** The bounds of a range, as given; null where a side is empty. */
	protected String min, max;
	/** The validation types, upper-cased. */
	protected String validate = "";
	protected boolean validateAt_onBlur;
	protected String onError;
	protected String onValidate;
	protected int maxLength;
	protected String width;
	protected String height;
	protected String bind;
	protected boolean bindOnLoad;
	protected String onBindError;
	protected String bindAttribute;
	/** Attributes written as they are on the element; keys upper-cased, found without regard to case. */
	protected Map props = new Struct();
	protected FormParent _parent;
	protected FormTag _parentFormTag;

	protected FormChildTag(Class formClass) {
		super(formClass);
	}

	protected void setAncestor(Tag ancestor) {
		_parentFormTag = (FormTag) ancestor;
	}

	/** The nearest enclosing tag that keeps form fields. */
	public FormParent findFormParent() {
		return (FormParent) findAncestorWithClass(this, FormParent.class);
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/** "min,max"; either side may be empty. */
	public void setRange(String range) {
		int comma = range.indexOf(',');
		String low = (comma < 0 ? range : range.substring(0, comma)).trim();
		String high = comma < 0 ? "" : range.substring(comma + 1).trim();
		min = low.isEmpty() ? null : low;
		max = high.isEmpty() ? null : high;
	}

	public void setValidate(String validate) {
		this.validate = validate.toUpperCase();
	}

	/** A list of onSubmit, onServer and onBlur. */
	public void setValidateat(String validateAt) {
		validateAt_onBlur = false;
		for (String at : ListFunc.ListToArray(validateAt, ","))
			validateAt_onBlur |= at.trim().equalsIgnoreCase("onBlur");
	}

	public void setOnError(String onError) {
		this.onError = onError;
	}

	public void setOnValidate(String onValidate) {
		this.onValidate = onValidate;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getWidth() {
		return width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getHeight() {
		return height;
	}

	public void setBind(String bind) {
		this.bind = bind;
	}

	public String getBind() {
		return bind;
	}

	public void setBindOnLoad(boolean bindOnLoad) {
		this.bindOnLoad = bindOnLoad;
	}

	public boolean isBindOnLoad() {
		return bindOnLoad;
	}

	public void setOnBindError(String onBindError) {
		this.onBindError = onBindError;
	}

	public void setBindAttribute(String bindAttribute) {
		this.bindAttribute = bindAttribute;
	}

	/** The id attribute: the controls read it from the attributes written on the element. */
	public void setId(String id) {
		props.put("ID", id);
	}

	/** An attribute the control has no setter for, written on the element. */
	public void setDynamicAttribute(String uri, String name, Object value) {
		props.put(name.toUpperCase(), value);
	}

	/** The attributes of a struct, written on the element. */
	public void setAttributecollection(Map attributes) {
		for (Object key : attributes.keySet())
			props.put(key.toString().toUpperCase(), attributes.get(key));
	}
}
