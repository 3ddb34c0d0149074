package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/** A tag attribute has a value the tag does not take. */
public class IllegalAttributeValueException extends TagValidationException {
	private static final long serialVersionUID = 1L;
	public String tag;
	public String attribute;
	public String value;

	public IllegalAttributeValueException(String tag, String attribute, String value) {
		this.tag = tag;
		this.attribute = attribute;
		this.value = value;
	}
}
