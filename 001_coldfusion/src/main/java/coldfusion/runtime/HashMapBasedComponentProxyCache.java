package coldfusion.runtime;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps every entry for the life of the server. */
public class HashMapBasedComponentProxyCache implements ComponentTemplateProxyCacheType {
	private final ConcurrentHashMap<String, HashMap> map = new ConcurrentHashMap<>();

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, HashMap info) {
		map.put(key, info);
	}
}
