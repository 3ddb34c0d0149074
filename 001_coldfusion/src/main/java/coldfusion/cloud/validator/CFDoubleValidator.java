/*
 * Accepts null or any value that Cast._double converts, returning false only when it throws
 * NumberConversionException.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

import java.util.Objects;

public enum CFDoubleValidator implements Validator {
    INSTANCE;

    @Override
    public boolean validate(Object obj) {
        try {
            if (Objects.isNull(obj)) {
                return true;
            }
            Cast._double(obj);
            return true;
        } catch(Cast.NumberConversionException e) {
            return false;
        }
    }
}
