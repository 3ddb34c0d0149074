package coldfusion.monitor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for what the server monitor records about the current request (the memory of its variables, by
 * scope): no monitor runs, so no request is tracked.
 */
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
