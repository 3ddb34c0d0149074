package coldfusion.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A map kept in comparator order (the keys' natural order when none is given) in which keys that
 * compare as equal but are not equal stay apart: each place in the tree holds a hash bucket of such
 * keys, in insertion order. Iterators walk a snapshot, so the map may change while one is open;
 * their remove() takes the last key returned out of the map.
 */
public class TreeHashMultiMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TreeMap<K, Map<K, V>> tree;
	private int size;

	public TreeHashMultiMap() {
		tree = new TreeMap<>();
	}

	public TreeHashMultiMap(Comparator<? super K> comparator) {
		tree = new TreeMap<>(comparator);
	}

	@Override
	public V put(K key, V value) {
		Map<K, V> bucket = tree.computeIfAbsent(key, k -> new LinkedHashMap<>());
		if (!bucket.containsKey(key))
			size++;
		return bucket.put(key, value);
	}

	/** Finds the bucket by the comparator, then the key in it by equals. */
	@Override
	public V remove(Object key) {
		Map<K, V> bucket = tree.get(key);
		if (bucket == null || !bucket.containsKey(key))
			return null;
		V old = bucket.remove(key);
		size--;
		if (bucket.isEmpty())
			tree.remove(key);
		return old;
	}

	@Override
	public void clear() {
		tree.clear();
		size = 0;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			public int size() {
				return size;
			}

			public Iterator<Map.Entry<K, V>> iterator() {
				List<Map.Entry<K, V>> snapshot = new ArrayList<>(size);
				for (Map<K, V> bucket : tree.values())
					snapshot.addAll(bucket.entrySet());
				Iterator<Map.Entry<K, V>> it = snapshot.iterator();
				return new Iterator<Map.Entry<K, V>>() {
					private Map.Entry<K, V> last;

					public boolean hasNext() {
						return it.hasNext();
					}

					public Map.Entry<K, V> next() {
						return last = it.next();
					}

					public void remove() {
						if (last == null)
							throw new IllegalStateException();
						TreeHashMultiMap.this.remove(last.getKey());
						last = null;
					}
				};
			}
		};
	}
}
