package coldfusion.cloud.validator;

/**
 * Fails a missing or null value, which makes the field mandatory.
 */
public enum NotNullValidator implements Validator {
    INSTANCE;

    @Override
    public boolean validate(Object obj) {
        return obj != null;
    }
}
