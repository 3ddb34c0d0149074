/*
 * Fills a target object from an input map using a table of per-field validators and setters, and
 * throws FieldValidationFailedException at the first problem. Unless skipUnknown is set, every
 * input key must have an entry in the table. Each table entry's validators then run on its input
 * value, and its setter is applied only when the key is present in the input. A null input map
 * leaves the target untouched and runs no validators.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;

public enum ValidatorFiller {

    /**
     * Use this "enum" as a singleton instance
     */
    INSTANCE;

    /**
     * Defaults to strict mode, where unknown input keys are rejected.
     */
    public <T> void fillObject(T t, Map map, ConsumerMap<T> consumerMap) {
        fillObject(t, map, consumerMap, false);
    }

    public <T> void fillObject(T t, Map map, ConsumerMap<T> consumerMap, boolean skipUnknown) {
        if (Objects.isNull(map)) {
            return;
        }
        if (!skipUnknown) {
            // We will start by ensuring that there are no unknown attributes in input
            Set<String> inputKeys = map.keySet();
            StringJoiner unknownKeys = null;
            // Set once a second unknown key is found, which chooses the plural label: keys a and b
            // give "Unknown Fields : a, b".
            boolean greaterThanOne = false;
            for(String inputKey: inputKeys) {
                // A key mapped to null in the table counts as unknown as well.
                if (consumerMap.get(inputKey) == null){
                    if(unknownKeys == null) {
                        unknownKeys = new StringJoiner(", ");
                    } else {
                        greaterThanOne = true;
                    }
                    unknownKeys.add(inputKey);
                }
            }
            if (unknownKeys != null) {
                throw new FieldValidationFailedException((greaterThanOne ? "Unknown Fields : " : "Unknown Field : ") + unknownKeys.toString());
            }
        }
        consumerMap.entrySet().forEach(entry ->{
            ConsumerValidator<T, Object> consumerValidator = entry.getValue();
            // An absent key yields null here, so validators still run for missing fields and
            // NotNullValidator can reject them.
            Object value = map.get(entry.getKey());
            if (consumerValidator != null) {
                List<Validator> validators = consumerValidator.getValidators();
                if (validators != null) {
                    validators.forEach(validator ->{
                        // The first failing validator throws; some validators throw their own
                        // exception instead of returning false.
                        if (!validator.validate(value)) {
                            if (validator instanceof NotNullValidator) {
                                throw new FieldValidationFailedException("Field "+entry.getKey() +" is mandatory and must have a non-null value.");
                            } else if (value != null && value instanceof String && ((String)value).trim().isEmpty()) {
                                  throw new FieldValidationFailedException("Validation failed for " + entry.getKey() + " attribute. Empty string is not allowed.");
                            } else {
                                throw new FieldValidationFailedException("Validation failed for key "+entry.getKey() +" which has value passed as "+value);
                            }
                        }
                    });
                }
                BiConsumer<T, Object> biConsumer = consumerValidator.getBiConsumer();
                // By Java precedence the test is (Struct and keyExists) or containsKey, so a
                // present key with a null value still reaches the setter.
                if (biConsumer != null && (map instanceof Struct &&
                        ((Struct) map).keyExists(entry.getKey()) || map.containsKey(entry.getKey()))) {
                    // The biConsumer is only called when the key is present in the input.
                    biConsumer.accept(t, value);
                }
            }
        });
    }
}
