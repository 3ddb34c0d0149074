package coldfusion.util;

import java.nio.charset.StandardCharsets;

/** URL encoding in UTF-8 (application/x-www-form-urlencoded). */
public class URLEncoder {

	public static String encode(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
