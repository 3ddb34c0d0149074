package coldfusion.cloud.validator;

/**
 * Fails a string that is empty after trimming. Null passes, so being required is left to
 * NotNullValidator.
 */
public enum NonEmptyStringValidator implements Validator {
    INSTANCE;

    @Override
    public boolean validate(Object obj) {
        return !(obj instanceof String) || !((String) obj).trim().isEmpty();
    }
}
