package coldfusion.util;

import java.nio.charset.StandardCharsets;

/** URL decoding in UTF-8; a malformed escape gives IllegalArgumentException. */
public class URLDecoder {

	public static String decode(String s) {
		return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
