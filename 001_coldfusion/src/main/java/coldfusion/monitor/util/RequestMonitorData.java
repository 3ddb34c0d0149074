package coldfusion.monitor.util;

import java.util.HashMap;
import java.util.Map;

/** What the server monitor records about the current request: the memory of its variables, by scope. */
public class RequestMonitorData {
	private static final ThreadLocal<RequestMonitorData> current = new ThreadLocal<>();
	private final Map<String, Long> variableStats = new HashMap<>();

	/** The current request's data; null while the monitor does not track the request. */
	public static RequestMonitorData getCurrent() {
		return current.get();
	}

	public void removeVariableStat(String scope, int kind) {
		variableStats.remove(scope + kind);
	}
}
