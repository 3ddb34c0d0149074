package coldfusion.cloud.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Config keys of one target type mapped to their setter and validators. Keys keep their insertion
 * order, which is the order ValidatorFiller validates and sets them in. As struct keys are, keys
 * are found without regard to case.
 */
public class ConsumerMap<T> extends LinkedHashMap<String, ConsumerValidator<T, Object>> {
    private static final long serialVersionUID = 1L;

    @Override
    public ConsumerValidator<T, Object> get(Object key) {
        ConsumerValidator<T, Object> found = super.get(key);
        if (found == null && key instanceof String) {
            for (Map.Entry<String, ConsumerValidator<T, Object>> entry : entrySet()) {
                if (entry.getKey().equalsIgnoreCase((String) key)) {
                    return entry.getValue();
                }
            }
        }
        return found;
    }
}
