package coldfusion.cloud.validator;

/**
 * Checks one config value. False makes ValidatorFiller report the field; a validator may instead
 * throw FieldValidationFailedException with its own message.
 */
public interface Validator {
    boolean validate(Object obj);
}
