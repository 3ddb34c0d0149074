package coldfusion.runtime;

import coldfusion.filter.FusionContext;

/** Watches the time limit of the current request. */
public class RequestMonitor {
	/** True once the current request has run longer than its requestTimeout (milliseconds; 0: no limit). */
	public static boolean isRequestTimedOut() {
		FusionContext context = FusionContext.getCurrent();
		return context != null && context.requestTimeout > 0
				&& System.currentTimeMillis() - context.startTime > context.requestTimeout;
	}
}
