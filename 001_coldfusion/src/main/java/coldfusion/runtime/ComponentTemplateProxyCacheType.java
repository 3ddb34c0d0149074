package coldfusion.runtime;

import java.util.HashMap;

/** Where ComponentTemplateProxyCache keeps its entries: per key, an info map with "proxy" and "CreationTime". */
public interface ComponentTemplateProxyCacheType {
	Object get(String key);

	void put(String key, HashMap info);

	default TemplateProxy getProxyFromInfoMap(HashMap info) {
		return (TemplateProxy) info.get("proxy");
	}
}
