/*
 * Checks that a field converts to a non-negative long via Cast._long, accepting null and
 * whitespace-only strings as absent values.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class CFNonNegativeLongValidator implements Validator{
    private String fieldName;

    public CFNonNegativeLongValidator(String fieldName) {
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
            // Zero is allowed; any negative value throws with the field name and value rather than
            // returning false.
            if (value < 0) {
                throw new FieldValidationFailedException(RB.getString(CFNonNegativeLongValidator.class,
                        "INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj));
            }
            return true;
        } catch(Cast.NumberConversionException e) {
            // Non-numeric input throws under the same message key, with the conversion error kept
            // as the cause.
            throw new FieldValidationFailedException(RB.getString(CFNonNegativeLongValidator.class,
                    "INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj), e);
        }
    }
}
