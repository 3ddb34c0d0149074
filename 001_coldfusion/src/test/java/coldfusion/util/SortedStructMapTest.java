/*
 * Tests a map kept in key order, or in the order of a comparator over its entries, that must also
 * behave as a java.util.Map. It replaces values on repeated keys and fails fast when the map is
 * changed structurally outside an open iterator. It also equals other maps with the same mappings
 * and survives Java serialization.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SortedStructMapTest {

	@Test
	void keepsKeysInOrderOrByValue() {
		SortedStructMap<String, Integer> byKey = new SortedStructMap<>();
		byKey.put("b", 2);
		byKey.put("a", 1);
		byKey.put("c", 3);
		// Putting an existing key replaces its value in place, so three keys remain and a's new
		// value 10 comes first among the values.
		byKey.put("a", 10);
		assertEquals(List.of("a", "b", "c"), new ArrayList<>(byKey.keySet()));
		assertEquals(List.of(10, 2, 3), new ArrayList<>(byKey.values()));
		assertEquals(10, byKey.get("a"));

		SortedStructMap<String, Integer> byValue = new SortedStructMap<>(
				(x, y) -> Integer.compare(x.getValue(), y.getValue()));
		byValue.put("x", 3);
		byValue.put("y", 1);
		byValue.put("z", 1);
		// Entries rank by value, so re-putting x with 0 moves it ahead of y and z instead of
		// adding a fourth entry; y and z stay distinct though both rank 1.
		byValue.put("x", 0);
		assertEquals(List.of("x", "y", "z"), new ArrayList<>(byValue.keySet()));
		assertEquals(3, byValue.size());
	}

	@Test
	void iteratorsRemoveReplaceAndFailFast() {
		// Keys that are not Comparable all rank alike and are kept apart by hash.
		SortedStructMap<Object, String> map = new SortedStructMap<>();
		Object k1 = new Object(), k2 = new Object(), k3 = new Object();
		map.put(k1, "1");
		map.put(k2, "2");
		map.put(k3, "3");
		assertEquals(List.of(k1, k2, k3), new ArrayList<>(map.keySet()));

		Iterator<Map.Entry<Object, String>> it = map.entrySet().iterator();
		Map.Entry<Object, String> first = it.next();
		// setValue on an iterated entry writes through to the map, as the values list below shows.
		first.setValue("one");
		map.put(k3, "three"); // replacing a value keeps the iterator usable
		it.next();
		it.remove();
		assertEquals(List.of(k1, k3), new ArrayList<>(map.keySet()));
		assertEquals(List.of("one", "three"), new ArrayList<>(map.values()));
		assertEquals(null, map.get(k2));

		Iterator<Object> keys = map.keySet().iterator();
		// Removing through the map rather than the iterator is a structural change, so the open
		// key iterator fails on its next step.
		map.remove(k1);
		assertThrows(ConcurrentModificationException.class, keys::next);
	}

	@Test
	void equalsMapsOfTheSameMappingsAndSerializes() throws Exception {
		SortedStructMap<String, Integer> map = new SortedStructMap<>();
		map.put("b", 2);
		map.put("a", 1);
		Map<String, Integer> same = new HashMap<>(Map.of("a", 1, "b", 2));
		assertEquals(same, map);
		assertEquals(map, same);
		// The map equals a HashMap of the same mappings in both directions and has the same hash
		// code, as the Map contract requires.
		assertEquals(same.hashCode(), map.hashCode());
		same.put("b", 3);
		assertNotEquals(map, same);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(map);
		}
		SortedStructMap<?, ?> copy = (SortedStructMap<?, ?>) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// A Java serialization round trip keeps the sorted order and all mappings.
		assertEquals(List.of("a", "b"), new ArrayList<>(copy.keySet()));
		assertEquals(map, copy);
	}
}
