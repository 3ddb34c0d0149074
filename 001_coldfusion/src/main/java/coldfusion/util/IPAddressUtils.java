package coldfusion.util;

/** Client address checks. */
public class IPAddressUtils {
	/** Whether the address is this machine's own loopback address. */
	public static boolean isLocalHost(String ip) {
		return "127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip) || "localhost".equalsIgnoreCase(ip);
	}

	/**
	 * Whether the address matches an allow-list entry of the same family, part by part: a part of the entry is a
	 * number, "*" for any, or a range "a-b".
	 */
	public static boolean matchIP(String ip, String entry, boolean ipv6) {
		String sep = ipv6 ? ":" : "\\.";
		String[] parts = ip.split(sep);
		String[] patterns = entry.trim().split(sep);
		if (parts.length != patterns.length)
			return false;
		for (int i = 0; i < parts.length; i++)
			if (!matchPart(parts[i], patterns[i], ipv6 ? 16 : 10))
				return false;
		return true;
	}

	private static boolean matchPart(String part, String pattern, int radix) {
		if (pattern.equals("*"))
			return true;
		try {
			int n = Integer.parseInt(part, radix);
			int dash = pattern.indexOf('-');
			if (dash > 0)
				return n >= Integer.parseInt(pattern.substring(0, dash), radix) && n <= Integer.parseInt(pattern.substring(dash + 1), radix);
			return n == Integer.parseInt(pattern, radix);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
