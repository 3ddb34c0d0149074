package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * The setter that copies one config value into its target, with the validators the value must pass
 * first.
 */
public class ConsumerValidator<T, V> {
    private final BiConsumer<T, V> biConsumer;
    private final List<Validator> validators;

    public ConsumerValidator(BiConsumer<T, V> biConsumer, List<Validator> validators) {
        this.biConsumer = biConsumer;
        this.validators = validators;
    }

    public BiConsumer<T, V> getBiConsumer() {
        return biConsumer;
    }

    public List<Validator> getValidators() {
        return validators;
    }
}
