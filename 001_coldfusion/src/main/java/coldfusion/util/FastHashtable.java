package coldfusion.util;

import java.util.Hashtable;

/**
 * A synchronized map whose string keys are found without regard to case; a key keeps the spelling
 * it was first put with.
 */
public class FastHashtable extends Hashtable<Object, Object> {
	private static final long serialVersionUID = 1L;

	/** The stored key that matches the given one, or the given one when none does. */
	private synchronized Object storedKey(Object key) {
		if (key instanceof String && !super.containsKey(key)) {
			for (Object k : keySet()) {
				if (k instanceof String && ((String) k).equalsIgnoreCase((String) key))
					return k;
			}
		}
		return key;
	}

	@Override
	public synchronized Object get(Object key) {
		return super.get(storedKey(key));
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		return super.put(storedKey(key), value);
	}

	@Override
	public synchronized Object remove(Object key) {
		return super.remove(storedKey(key));
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(storedKey(key));
	}
}
