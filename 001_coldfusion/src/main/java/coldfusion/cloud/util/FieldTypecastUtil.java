package coldfusion.cloud.util;

import coldfusion.runtime.Cast;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts config values with the language's conversions, which trim strings. A null value
 * gives null, except getStringProperty, which gives "".
 */
public enum FieldTypecastUtil {
    INSTANCE;

    public String getStringProperty(Object value) {
        return Cast._String(value).trim();
    }

    public Integer getIntegerProperty(Object value) {
        return value == null ? null : Cast._int(value);
    }

    public Double getDoubleProperty(Object value) {
        return value == null ? null : Cast._double(value);
    }

    public Boolean getBooleanProperty(Object value) {
        return value == null ? null : Cast._boolean(value);
    }

    /**
     * A duration is a number of milliseconds (5000, "5000") or an ISO-8601 duration text such as
     * "PT5S" or "pt1m30s". Anything else fails as a number conversion.
     */
    public Duration getDurationProperty(Object value) {
        if (value == null || value instanceof Duration) {
            return (Duration) value;
        }
        String text = getStringProperty(value);
        try {
            return Duration.ofMillis(Cast._long(text));
        } catch (Cast.NumberConversionException e) {
            try {
                return Duration.parse(text.toUpperCase(Locale.ENGLISH));
            } catch (DateTimeParseException notIso) {
                throw e;
            }
        }
    }

    /**
     * Copies a struct into a map of trimmed strings whose keys, as the struct's, are found without
     * regard to case.
     */
    public Map<String, String> getStringStringMapProperty(Object value) {
        if (value == null) {
            return null;
        }
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ((Map<?, ?>) value).forEach((k, v) -> result.put(getStringProperty(k), getStringProperty(v)));
        return result;
    }
}
