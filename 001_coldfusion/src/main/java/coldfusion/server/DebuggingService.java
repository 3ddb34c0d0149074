package coldfusion.server;

import java.util.Arrays;

/**
 * The debugging settings, read from system properties at each call: coldfusion.debugging.enabled (default
 * false), coldfusion.debugging.ips (comma list of the addresses that see debugging; empty for all),
 * coldfusion.debugging.timer (timer output on, default false) and coldfusion.debugging.flags (bit mask of what
 * is recorded, default all; 8 is exceptions).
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

	public boolean check(int flag) {
		return isEnabled() && (Integer.getInteger("coldfusion.debugging.flags", -1) & flag) != 0;
	}

	/** The debugger while debugging is enabled, else null. */
	public Debugger getDebugger() {
		return isEnabled() ? debugger : null;
	}
}
