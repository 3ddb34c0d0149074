package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/** A tag attribute's value is out of its range. */
public class IllegalRangeException extends TagValidationException {
	private static final long serialVersionUID = 1L;
	public String value;
	public String attribute;
	public String tag;

	public IllegalRangeException(String value, String attribute, String tag) {
		this.value = value;
		this.attribute = attribute;
		this.tag = tag;
	}
}
