package coldfusion.compiler.validation;

import coldfusion.runtime.ApplicationException;

/** Base of the errors a tag raises when its attributes do not validate; subclasses carry the values. */
public class TagValidationException extends ApplicationException {
	private static final long serialVersionUID = 1L;
}
