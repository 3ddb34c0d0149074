package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;

/** A built-in scope of the request (URL, FORM): a struct whose keys are walked with an Iterator. */
public class Scope extends AbstractMap<Object, Object> {
	private final Struct values = new Struct();

	public Object get(Object key) {
		return values.get(key);
	}

	public Object put(Object key, Object value) {
		return values.put(key, value);
	}

	public Object remove(Object key) {
		return values.remove(key);
	}

	public boolean containsKey(Object key) {
		return values.containsKey(key);
	}

	public Set<Entry<Object, Object>> entrySet() {
		return values.entrySet();
	}

	public Iterator keys() {
		return values.keySet().iterator();
	}
}
