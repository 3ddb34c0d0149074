package coldfusion.cloud.validator;

import coldfusion.runtime.ApplicationException;

/**
 * A config value that failed validation; the message is given as it is shown.
 */
public class FieldValidationFailedException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public FieldValidationFailedException(String message) {
        this(message, null);
    }

    public FieldValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
