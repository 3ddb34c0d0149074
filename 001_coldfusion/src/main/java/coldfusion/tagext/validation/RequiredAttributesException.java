package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/** A tag is missing an attribute it requires. */
public class RequiredAttributesException extends TagValidationException {
	private static final long serialVersionUID = 1L;
	public String tag;
	public String attribute;

	public RequiredAttributesException(String tag, String attribute) {
		this.tag = tag;
		this.attribute = attribute;
	}
}
