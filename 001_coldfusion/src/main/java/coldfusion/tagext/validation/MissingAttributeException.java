/*
 * A tag validation error that holds only the missing attribute's name, in a public field the
 * constructor sets.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/** A required attribute is missing. */
public class MissingAttributeException extends TagValidationException {
	private static final long serialVersionUID = 1L;
	public String attribute;

	public MissingAttributeException(String attribute) {
		this.attribute = attribute;
	}
}
