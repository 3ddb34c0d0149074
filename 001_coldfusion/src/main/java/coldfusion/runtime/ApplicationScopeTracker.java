package coldfusion.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The application scopes of the running applications, by application name. */
public class ApplicationScopeTracker {
	private static final Map<String, ApplicationScope> scopes = Collections.synchronizedMap(new HashMap<>());

	private ApplicationScopeTracker() {
	}

	public static ApplicationScope getApplicationScope(String appName) {
		return scopes.get(appName);
	}
}
