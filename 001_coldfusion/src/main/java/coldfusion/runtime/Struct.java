package coldfusion.runtime;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The language's struct: keys are found without regard to case and keep the spelling they were first put
 * with; values may be null; iteration follows insertion order.
 */
public class Struct extends AbstractMap<Object, Object> implements Serializable, CloneableMap<Object, Object>,
		coldfusion.util.CaseInsensitiveMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<Object, Map.Entry<Object, Object>> map = new LinkedHashMap<>();

	public Struct() {
	}

	public Struct(Map<?, ?> m) {
		putAll(m);
	}

	/** The lookup form of a key; case-insensitive here. */
	protected Object lookupKey(Object key) {
		return key == null ? null : key.toString().toUpperCase(Locale.ENGLISH);
	}

	@Override
	public Object get(Object key) {
		Map.Entry<Object, Object> e = map.get(lookupKey(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public Object put(Object key, Object value) {
		Object k = lookupKey(key);
		Map.Entry<Object, Object> e = map.get(k);
		if (e != null)
			return e.setValue(value);
		map.put(k, new AbstractMap.SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public Object remove(Object key) {
		Map.Entry<Object, Object> e = map.remove(lookupKey(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(lookupKey(key));
	}

	public boolean keyExists(Object key) {
		return containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	/** The keys as an Enumeration, a snapshot that later changes do not affect. */
	public Enumeration keys() {
		return Collections.enumeration(new ArrayList<>(keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return new AbstractSet<Map.Entry<Object, Object>>() {
			public Iterator<Map.Entry<Object, Object>> iterator() {
				return map.values().iterator();
			}

			public int size() {
				return map.size();
			}
		};
	}

	/** A struct of the same class with entries of its own; the values are shared. */
	@Override
	public Object clone() {
		try {
			Struct copy = getClass().getDeclaredConstructor().newInstance();
			copy.putAll(this);
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new coldfusion.util.RuntimeWrapper(e);
		}
	}

	/** A copy of this struct, as clone() gives it. */
	public Map<Object, Object> duplicate() {
		return (Map<Object, Object>) clone();
	}
}
