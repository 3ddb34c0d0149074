package coldfusion.license;

import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Admits requests by client address. No licence key exists, so the server runs as the developer edition, which
 * serves a small number of distinct client addresses at a time: a request from one more address is refused.
 * An address stays admitted while any of its requests is in flight.
 */
public final class LicenseManager {
	static final int DEVELOPER_IP_LIMIT = 2;
	private static final Map<String, Integer> inFlight = new HashMap<>();

	private LicenseManager() {
	}

	/** Admits a request from the address, or refuses it (recording nothing) when the edition's limit is reached. */
	public static synchronized void checkValidIP(String ip) {
		Integer n = inFlight.get(ip);
		if (n == null && ServiceFactory.getLicenseService().isDeveloper() && inFlight.size() >= DEVELOPER_IP_LIMIT)
			throw new IPLimitExceededException(ip, DEVELOPER_IP_LIMIT);
		inFlight.put(ip, n == null ? 1 : n + 1);
	}

	/** Ends one admitted request from the address. */
	public static synchronized void removeIP(String ip) {
		Integer n = inFlight.get(ip);
		if (n == null)
			return;
		if (n <= 1)
			inFlight.remove(ip);
		else
			inFlight.put(ip, n - 1);
	}

	/** The edition serves no more distinct client addresses at a time. */
	public static class IPLimitExceededException extends NeoException {
		private static final long serialVersionUID = 1L;
		public String ip;
		public int limit;

		public IPLimitExceededException(String ip, int limit) {
			this.ip = ip;
			this.limit = limit;
		}
	}
}
