package coldfusion.server;

/** The server monitor's switch: this server runs no monitor (see coldfusion.monitor.Configuration), so it is off. */
public class MonitoringService {
	public boolean isMonitoringEnabled() {
		return false;
	}
}
