package coldfusion.util;

import java.util.Map;

/** A map whose keys are found without regard to case; duplicate() gives a copy with entries of its own. */
public interface CaseInsensitiveMap<K, V> extends Map<K, V> {
	Map<K, V> duplicate() throws IllegalAccessException;
}
