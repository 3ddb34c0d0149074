/*
 * Accepts null or any value that Cast._boolean converts; only its two boolean conversion
 * exceptions turn into false, and any other exception propagates.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

import java.util.Objects;

public enum CFBooleanValidator implements Validator {
    INSTANCE;

    @Override
    public boolean validate(Object obj) {
        try {
            if (Objects.isNull(obj)) return true;
            Cast._boolean(obj);
            return true;
        } catch(Cast.BooleanConversionException | Cast.BooleanStringConversionException e) {
            return false;
        }
    }
}
