package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

import java.util.List;

/** A tag attribute's value is none of the allowed switch values. */
public class IllegalSwitchValueException extends TagValidationException {
	private static final long serialVersionUID = 1L;
	public String tag;
	public String attribute;
	public String value;
	public List valid;

	public IllegalSwitchValueException(String tag, String attribute, String value, List valid) {
		this.tag = tag;
		this.attribute = attribute;
		this.value = value;
		this.valid = valid;
	}
}
