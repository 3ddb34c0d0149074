/*
 * Keeps every mapping twice: a HashMap answers lookups, size, equality and hashing, and a second
 * map keyed by Entry objects, built with the optional comparator, gives the iteration order. put
 * and remove update both maps. They bump modCount only when a key is added or dropped, so
 * replacing a value does not break open iterators. The key set, value collection and entry set are
 * views created on first use. All their iterators walk the ordered map's keys and fail fast when
 * modCount differs from the count they captured.
 */
package coldfusion.util;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SortedStructMap<K, V> implements Map<K, V>,
		Serializable {

	private static final long serialVersionUID = -1940067294255043944L;
	private Map<K, V> hashBasedMap = new HashMap<K, V>();
	// Same content as hashBasedMap, keyed by entries so iteration follows the comparator order
	private Map<Entry<K, V>, V> comparatorBasedMap;
	/**
	 * Null when the no-argument constructor is used; being transient, it is not written when the
	 * map is serialized.
	 */
	private final transient Comparator<? super SortedStructMap<K, V>.Entry<K, V>> comparator;
	/**
	 * Counts structural changes (a new key, a removed key, clear); each view iterator captures it
	 * at creation and compares it on every next and remove.
	 */
	transient int modCount;
	/**
	 * The views are built on first request and then reused; volatile makes the cached reference
	 * visible across threads.
	 */
	private transient volatile Set<K> keySet;
	private transient volatile Collection<V> values;
	private transient volatile Set<Map.Entry<K, V>> entrySet;

	public SortedStructMap() {
		this.comparator = null;
		// Without a comparator, ordering is left to the no-argument TreeHashMultiMap constructor,
		// and Entry itself is Comparable by key.
		this.comparatorBasedMap = new TreeHashMultiMap<Entry<K, V>, V>();
	}

	public SortedStructMap(
			Comparator<? super SortedStructMap<K, V>.Entry<K, V>> comparator) {
		this.comparator = comparator;
		this.comparatorBasedMap = new TreeHashMultiMap<Entry<K, V>, V>(
				comparator);
	}

	@Override
	public int size() {
		return this.hashBasedMap.size();
	}

	@Override
	public boolean isEmpty() {
		return this.hashBasedMap.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.hashBasedMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.hashBasedMap.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return this.hashBasedMap.get(key);
	}

	@Override
	public V put(K key, V value) {
		// Replacing the value of an existing key is not a structural change, so modCount moves
		// only for a brand-new key.
		boolean firstRemove = false;
		if (this.hashBasedMap.containsKey(key)) {
			firstRemove = true;
		} else {
			this.modCount++;
		}
		// The previous value from the hash map is needed to rebuild the old Entry that must leave
		// the ordered map.
		V oldValue = this.hashBasedMap.put(key, value);
		Entry<K, V> entryKey = new Entry<K, V>(key, value);
		// The stale entry is removed before the new one is inserted, so the key appears once in
		// the order. Example: put("a",1) then put("a",2) gives back 1, removes Entry("a",1) and
		// inserts Entry("a",2); size stays 1 and modCount does not change.
		if (firstRemove) {
			this.comparatorBasedMap.remove(new Entry(key, oldValue));
		}
		this.comparatorBasedMap.put(entryKey, value);
		return oldValue;
	}

	@Override
	public V remove(Object key) {
		// An absent key leaves modCount alone; hValue is then null and the ordered-map removal
		// looks up Entry(key, null).
		if (this.hashBasedMap.containsKey(key)) {
			this.modCount++;
		}
		V hValue = this.hashBasedMap.remove(key);
		// A ClassCastException from the ordered map is ignored, so remove still returns the hash
		// map's previous value.
		try {
			this.comparatorBasedMap.remove(new Entry(key, hValue));
		} catch (ClassCastException e) {
		}
		return hValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Each mapping goes through put, so both maps and modCount stay in step.
		for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clear() {
		this.hashBasedMap.clear();
		this.comparatorBasedMap.clear();
		// Bumped even when the map was already empty, which still fails any open iterator.
		this.modCount += 1;
	}

	@Override
	public boolean equals(Object o) {
		// Delegating to the hash map makes equality and hashing ignore order: this map equals any
		// Map with the same mappings.
		return this.hashBasedMap.equals(o);
	}

	@Override
	public int hashCode() {
		return this.hashBasedMap.hashCode();
	}

	@Override
	public java.util.Set<K> keySet() {
		Set ks;
		if ((ks = this.keySet) == null) {
			this.keySet = (ks = new SortedStructMap.KeySet());
		}
		return ks;
	}

	@Override
	public Collection<V> values() {
		Collection vs;
		if ((vs = this.values) == null) {
			this.values = (vs = new SortedStructMap.Values());
		}
		return vs;
	}

	@Override
	public java.util.Set<java.util.Map.Entry<K, V>> entrySet() {
		Set es;
		return (es = this.entrySet) == null ? (this.entrySet = new EntrySet())
				: es;
	}

	private class EntrySet extends AbstractSet<java.util.Map.Entry<K, V>> {

		private EntrySet() {
		}

		@Override
		public Iterator<java.util.Map.Entry<K, V>> iterator() {
			return new SortedStructMap.EntryIterator();
		}

		@Override
		public int size() {
			// The view sizes come from the ordered map; they agree with size() only while both
			// maps hold the same keys.
			return SortedStructMap.this.comparatorBasedMap.size();
		}
	}

	private class EntryIterator extends
			SortedStructMap<K, V>.SortedStructMapEntryIterator<java.util.Map.Entry<K, V>> {

		private EntryIterator() {
		}

		@Override
		public java.util.Map.Entry<K, V> next() {
			if (this.expectedModCount != SortedStructMap.this.modCount) {
				throw new ConcurrentModificationException();
			}
			// Each returned entry is a new MapEntry wrapping the stored Entry, so setValue on it
			// reaches that Entry.
			return SortedStructMap.this
					.newMapEntry(nextEntry());
		}
	}

	private class KeySet extends AbstractSet<K> {
		private KeySet() {
		}

		@Override
		public Iterator<K> iterator() {
			return new SortedStructMap.KeyIterator();
		}

		@Override
		public int size() {
			return SortedStructMap.this.comparatorBasedMap.size();
		}
	}

	private class KeyIterator extends
			SortedStructMap<K, V>.SortedStructMapEntryIterator<K> {

		private KeyIterator() {
		}

		@Override
		public K next() {
			if (this.expectedModCount != SortedStructMap.this.modCount) {
				throw new ConcurrentModificationException();
			}
			return nextEntry().getKey();
		}
	}

	private class Values extends AbstractCollection<V> {
		private Values() {
		}

		@Override
		public Iterator<V> iterator() {
			return new SortedStructMap.ValueIterator();
		}

		@Override
		public int size() {
			return SortedStructMap.this.comparatorBasedMap.size();
		}
	}

	private class ValueIterator extends
			SortedStructMap<K, V>.SortedStructMapEntryIterator<V> {
		private ValueIterator() {
		}

		@Override
		public V next() {
			if (this.expectedModCount != SortedStructMap.this.modCount) {
				throw new ConcurrentModificationException();
			}
			return nextEntry().getValue();
		}
	}

	/**
	 * Shared base for the three view iterators: it walks the ordered map's key set (the Entry
	 * objects) and keeps the last returned Entry, so remove can drop the same key from the hash
	 * map.
	 */
	private abstract class SortedStructMapEntryIterator<E> implements
			Iterator<E> {
		SortedStructMap<K, V>.Entry<K, V> current;
		Iterator<SortedStructMap<K, V>.Entry<K, V>> entriesIterator;
		protected int expectedModCount;

		SortedStructMapEntryIterator() {
			this.entriesIterator = SortedStructMap.this.comparatorBasedMap
					.keySet().iterator();
			this.expectedModCount = SortedStructMap.this.modCount;
		}

		@Override
		public boolean hasNext() {
			return this.entriesIterator.hasNext();
		}

		@Override
		public void remove() {
			if (this.expectedModCount != SortedStructMap.this.modCount) {
				throw new ConcurrentModificationException();
			}
			// Before the first next, current is null and only the ordered-map iterator is asked to
			// remove.
			if (this.current != null) {
				SortedStructMap.this.hashBasedMap.remove(this.current.getKey());
			}
			this.entriesIterator.remove();
			// Re-reads modCount after the removal so later next and remove calls compare against
			// the current count.
			this.expectedModCount = SortedStructMap.this.modCount;
		}

		Entry<K, V> nextEntry() {
			return this.current = this.entriesIterator.next();
		}
	}

	/**
	 * Used as the ordered map's keys: equals and hashCode look only at the key, so Entry(key,
	 * oldValue) built in put or remove matches the stored entry whatever its value; valueEquals
	 * compares values separately.
	 */
	public final class Entry<Key, Value> implements
			Comparable<SortedStructMap<K, V>.Entry<Key, Value>>, Serializable {
		private Key key;
		private Value value;

		public Entry(Key key, Value value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public int hashCode() {
			return getKey() == null ? 0 : getKey().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Entry)) {
				return false;
			}
			Entry e = (Entry) obj;
			return valEquals(getKey(), e.getKey());
		}

		public boolean valueEquals(Object obj) {
			if (!(obj instanceof Entry)) {
				return false;
			}
			Entry e = (Entry) obj;
			return valEquals(getValue(), e.getValue());
		}

		final boolean valEquals(Object o1, Object o2) {
			return o1 == null ? o2 == null : o1.equals(o2);
		}

		public Key getKey() {
			return this.key;
		}

		public Value getValue() {
			return this.value;
		}

		/**
		 * Private, yet reachable from MapEntry because both are nested in the same outer class.
		 */
		private Value setValue(Value value) {
			Value oldValue = getValue();
			this.value = value;
			return oldValue;
		}

		/**
		 * Compares by key when both keys are Comparable, so "b" against "a" is positive; otherwise
		 * it returns 0 and treats the two entries as equal in order.
		 */
		@Override
		public int compareTo(
				SortedStructMap<K, V>.Entry<Key, Value> o) {
			if ((o.getKey() instanceof Comparable)
					&& (getKey() instanceof Comparable)) {
				return ((Comparable) getKey()).compareTo(o.getKey());
			}
			return 0;
		}
	}

	private final boolean valEquals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * Returned by the entry-set iterator: setValue writes the new value into the hash map and into
	 * the wrapped Entry in place, without moving it within the ordered map.
	 */
	private class MapEntry<Key, Value> implements java.util.Map.Entry<Key, Value> {

		SortedStructMap<K, V>.Entry<Key, Value> entry;

		public MapEntry(SortedStructMap<K, V>.Entry<Key, Value> entry) {
			this.entry = entry;
		}

		@Override
		public Key getKey() {
			return this.entry.getKey();
		}

		@Override
		public Value getValue() {
			return this.entry.getValue();
		}

		@Override
		public Value setValue(Value value) {
			SortedStructMap.this.hashBasedMap.put((K) getKey(), (V) value);
			return this.entry.setValue(value);
		}

		@Override
		public int hashCode() {
			// Key hash XOR value hash, with null counting as 0, as the Map.Entry contract defines.
			return (this.entry.getKey() == null ? 0 : this.entry.getKey()
					.hashCode())
					^ (this.entry.getValue() == null ? 0 : this.entry
							.getValue().hashCode());
		}

		@Override
		public boolean equals(Object o) {
			// Only another MapEntry can be equal; other Map.Entry implementations with the same
			// key and value compare false.
			if (!(o instanceof SortedStructMap.MapEntry)) {
				return false;
			}
			SortedStructMap.MapEntry meo = (SortedStructMap.MapEntry) o;
			return ((this.entry.getKey() == null ? meo.getKey() == null
					: this.entry.getKey().equals(meo.getKey())))
					&& ((this.entry.getValue() == null ? meo.getValue() == null
							: this.entry.getValue().equals(meo.getValue())));
		}
	}

	private SortedStructMap<K, V>.MapEntry<K, V> newMapEntry(SortedStructMap<K, V>.Entry<K, V> entry) {
		return new MapEntry<K, V>(entry);
	}

	public Comparator<? super SortedStructMap<K, V>.Entry<K, V>> getComparator() {
		return this.comparator;
	}
}
