/*
 * Checks that a field converts to a long of at least one, accepting null and whitespace-only
 * strings as absent values.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class CFPositiveLongValidator implements Validator{
    private String fieldName;

    public CFPositiveLongValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public boolean validate(Object obj) {
        try {
            if (Objects.isNull(obj) ||
                    (obj instanceof String) && ((String) obj).trim().length() == 0) {
                return true;
            }
            long value = Cast._long(obj);
            // Unlike the non-negative validators, zero is rejected here: 0 throws while 1 passes,
            // under its own message key.
            if (value <= 0) {
                throw new FieldValidationFailedException(RB.getString(CFPositiveLongValidator.class,
                        "POSITIVE_INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj));
            }
            return true;
        } catch(Cast.NumberConversionException e) {
            // Input that cannot be converted throws with the same message and keeps the cause.
            throw new FieldValidationFailedException(RB.getString(CFPositiveLongValidator.class,
                    "POSITIVE_INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj), e);
        }
    }
}
