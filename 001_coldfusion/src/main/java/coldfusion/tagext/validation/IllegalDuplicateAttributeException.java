/*
 * A tag validation error for an attribute given twice; the constructor stores the tag, the
 * attribute and the value, unchecked, in public fields for the code that catches it.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/** A tag attribute is given a value twice. */
public class IllegalDuplicateAttributeException extends TagValidationException {
	private static final long serialVersionUID = 1L;
	public String tag;
	public String attribute;
	public String value;

	public IllegalDuplicateAttributeException(String tag, String attribute, String value) {
		this.tag = tag;
		this.attribute = attribute;
		this.value = value;
	}
}
