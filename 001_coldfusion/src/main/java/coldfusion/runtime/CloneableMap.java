package coldfusion.runtime;

import java.util.Map;

/** A map that gives a copy of itself, with entries of its own, from a public clone(). */
public interface CloneableMap<K, V> extends Map<K, V>, Cloneable {
	Object clone();
}
