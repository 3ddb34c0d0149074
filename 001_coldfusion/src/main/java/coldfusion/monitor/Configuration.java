package coldfusion.monitor;

/** Stand-in for the server monitor's settings: this server has no monitor, so profiling and memory tracking stay off. */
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
