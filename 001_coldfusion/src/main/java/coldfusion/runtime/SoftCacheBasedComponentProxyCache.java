package coldfusion.runtime;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps entries by soft reference: the memory manager may drop them when memory runs short. */
public class SoftCacheBasedComponentProxyCache implements ComponentTemplateProxyCacheType {
	private final ConcurrentHashMap<String, SoftReference<HashMap>> map = new ConcurrentHashMap<>();

	public Object get(String key) {
		SoftReference<HashMap> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	public void put(String key, HashMap info) {
		map.put(key, new SoftReference<>(info));
	}
}
