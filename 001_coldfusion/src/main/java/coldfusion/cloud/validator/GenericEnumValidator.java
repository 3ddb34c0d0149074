/*
 * Checks that a field's text names a constant of a given enum, ignoring case and surrounding
 * whitespace. The allowed names are collected once at construction from the enum constants'
 * toString values, upper-cased, minus a fixed set of placeholder names. Null is accepted; any
 * other mismatch throws FieldValidationFailedException listing the allowed values.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class GenericEnumValidator<T extends Enum> implements Validator {

    /**
     * Constants whose upper-cased text is in this set are never accepted, even when the enum
     * declares them.
     */
    private static Set<String> unwantedValues = new HashSet<>(Arrays.asList(
            "UNRECOGNIZED",
            "ENCODING_UNSPECIFIED",
            "SCHEMA_VIEW_UNSPECIFIED",
            "TYPE_UNSPECIFIED"));

    private Class<T> enumType;
    private Set<String> allowedValues;
    private String fieldName;
    public GenericEnumValidator(Class<T> enumType, String fieldName) {
        this.enumType = enumType;
        this.allowedValues = getAllValues();
        this.fieldName = fieldName;
    }
    private Set<String> getAllValues() {
        Set<String> result = null;
        if(enumType != null && enumType.isEnum()){
            // Matching uses toString rather than name, so an enum that overrides toString is
            // matched by that text.
            result = (Set<String>) EnumSet.allOf(enumType).stream()
                    .filter(name -> filterUnWantedValues(name))
                    .map(name -> name.toString().toUpperCase())
                    .collect(Collectors.toSet());
        }
        return result;
    }

    @Override
    public boolean validate(Object obj) {
        try {
            if (obj == null) return true;
            String value = Cast._String(obj);
            // For example, " red " becomes "RED" before the lookup.
            value = value.trim().toUpperCase();
            if (!allowedValues.contains(value)) {
                // Blank input gets its own message, distinct from the one for an unknown value.
                if (value.length() == 0) {
                    throw new FieldValidationFailedException(RB.getString(GenericEnumValidator.class, "ENUM_EMPTY_VALUE_VALIDATION_ERROR", value, fieldName, allowedValues));
                }
                throw new FieldValidationFailedException(RB.getString(GenericEnumValidator.class, "ENUM_VALUE_VALIDATION_ERROR", value, fieldName, allowedValues));
            }
            return true;
        } catch (ClassCastException ex) {
            throw new FieldValidationFailedException( "Incorrect type for field name: "+ fieldName, ex);
        }
    }

    private boolean filterUnWantedValues(Object value) {
        String sValue = null;
        if(value != null) {
            sValue = value.toString().toUpperCase();
            if (unwantedValues.contains(sValue)) {
                return false;
            }
        }
        return true;
    }
}
