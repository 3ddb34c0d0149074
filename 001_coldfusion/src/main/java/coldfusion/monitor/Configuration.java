package coldfusion.monitor;

/** The server monitor's settings. This server has no monitor: profiling and memory tracking stay off. */
public class Configuration {
	public static final Configuration INSTANCE = new Configuration();
	private final MonitorSettings settings = new MonitorSettings();
	private boolean codeProfilerOn;

	public boolean isCodeProfilerOn() {
		return codeProfilerOn;
	}

	public MonitorSettings getMonitorSettings() {
		return settings;
	}

	public static class MonitorSettings {
		private boolean cfMemoryMonitoringEnabled;

		public boolean isCfMemoryMonitoringEnabled() {
			return cfMemoryMonitoringEnabled;
		}
	}
}
