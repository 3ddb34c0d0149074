/*
 * Accepts null or a Struct or CaseSensitiveStruct instance, and rejects every other value by
 * returning false without throwing.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.Struct;

import java.util.Objects;

public enum CFStructValidator implements Validator {
    INSTANCE;

    @Override
    public boolean validate(Object obj) {
        if(!Objects.isNull(obj) && !(obj instanceof Struct) && !(obj instanceof CaseSensitiveStruct)) {
            return false;
        }
        return true;
    }
}
