package coldfusion.runtime;

import coldfusion.sql.CFDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The application scope: the variables of one application, and the data sources the application defines. */
public class ApplicationScope extends Struct {
	private static final long serialVersionUID = 1L;

	private final transient Map<String, CFDataSource> appDataSources = new ConcurrentHashMap<>();

	private final transient ApplicationSettings settings = new ApplicationSettings();

	public ApplicationSettings getApplicationSettings() {
		return settings;
	}

	public CFDataSource getAppDataSource(String dsn) {
		return appDataSources.get(dsn);
	}
}
