package coldfusion.monitor.event;

import coldfusion.log.CFLogs;

/** Reports the request's events (function calls, REST calls) to the server log at debug level. */
public class RequestMonitorEventProcessor {

	public static void onFunctionStart(String function) {
		CFLogs.SERVER_LOG.debug("function start: " + function);
	}

	public static void onFunctionEnd(String function) {
		CFLogs.SERVER_LOG.debug("function end: " + function);
	}

	public static void onRestStart(String uri, String app) {
		CFLogs.SERVER_LOG.debug("rest start: " + app + " " + uri);
	}
}
