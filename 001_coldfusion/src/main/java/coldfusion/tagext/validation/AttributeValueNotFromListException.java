/*
 * Carries the tag, the attribute, the rejected value and the list of accepted values as public
 * fields, which the constructor sets in one step.
 */
package coldfusion.tagext.validation;

import java.util.List;

import coldfusion.compiler.validation.TagValidationException;

/** A tag attribute's value is not one of the listed values. */
public class AttributeValueNotFromListException extends TagValidationException {
	private static final long serialVersionUID = 1L;
	public String tag;
	public String attribute;
	public String value;
	public String validList;

	public AttributeValueNotFromListException(String tag, String attribute, String value, String validList) {
		this.tag = tag;
		this.attribute = attribute;
		this.value = value;
		this.validList = validList;
	}
}
