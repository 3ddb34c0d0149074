package coldfusion.server;

import java.util.Arrays;

/**
 * The debugging settings, read from system properties at each call: coldfusion.debugging.enabled (default
 * false), coldfusion.debugging.ips (comma list of the addresses that see debugging; empty for all) and
 * coldfusion.debugging.timer (timer output on, default false).
 */
public class DebuggingService {
	private final Debugger debugger = new Debugger();

	public boolean isEnabled() {
		return Boolean.getBoolean("coldfusion.debugging.enabled");
	}

	public boolean isValidIP(String ip) {
		String list = System.getProperty("coldfusion.debugging.ips", "").trim();
		return list.isEmpty() || Arrays.stream(list.split(",")).map(String::trim).anyMatch(s -> s.equals(ip));
	}

	public boolean isTimerEnabled() {
		return Boolean.getBoolean("coldfusion.debugging.timer");
	}

	/** Whether the debugging output of the given kind is recorded: every kind is while debugging is enabled. */
	public boolean check(int flag) {
		return isEnabled();
	}

	/** The debugger while debugging is enabled, else null. */
	public Debugger getDebugger() {
		return isEnabled() ? debugger : null;
	}
}
