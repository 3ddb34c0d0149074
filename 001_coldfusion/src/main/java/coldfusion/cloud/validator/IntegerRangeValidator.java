/*
 * Checks that a field converts to an int within optional inclusive bounds; a null bound leaves
 * that side open, and a null value passes.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class IntegerRangeValidator implements Validator {

    String fieldName;
    Integer minRange;
    Integer maxRange;
    @Override
    public boolean validate(Object obj) {
        if(Objects.isNull(obj)) return true;
        try {
            int val = Cast._int(obj);
            // With bounds 1 and 10, 10 passes and 11 throws; a failure here throws rather than
            // returning false.
            if((minRange != null && val < minRange) || (maxRange != null && val > maxRange)) {
                throw new FieldValidationFailedException(RB.getString(IntegerRangeValidator.class, "INTEGER_RANGE_VALIDATION_ERROR", obj, fieldName, minRange, maxRange));
            } else return true;
        } catch( ClassCastException ex) {
            throw new FieldValidationFailedException("Incorrect type for field name "+ fieldName, ex);
        }
    }

    public IntegerRangeValidator(String fieldName, Integer minRange, Integer maxRange) {
        this.fieldName = fieldName;
        this.minRange = minRange;
        this.maxRange = maxRange;
    }
}
