package coldfusion.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Page base with the language's built-in functions as public static methods. */
public abstract class CFPage extends CfJspPage {
	private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	/** True for a number, or a string that reads as a decimal number (surrounding blanks aside). */
	public static boolean IsNumeric(Object o) {
		return o instanceof Number || o instanceof String && NUMBER.matcher(((String) o).trim()).matches();
	}

	public static String EncodeForHTML(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#x27;"); break;
			case '/': sb.append("&#x2f;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A serialization type that is neither XML nor JSON nor handled by a custom serializer. */
	public static class TypeNotSupportedException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String type;

		public TypeNotSupportedException(String type) {
			this.type = type;
		}
	}

	/** True for a query: the language's own or any custom-tag query. */
	public static boolean IsQuery(Object value) {
		return value instanceof com.cydarex.cfx.Query;
	}

	/** The elements of a comma list. */
	public static List ListToArray(String list) {
		return ListFunc.ListToArray(list, ",");
	}

	public static int ListLen(String list, String delimiters) {
		return ListFunc.ListToArray(list, delimiters).size();
	}

	/** The element at a position counted from 1; IndexOutOfBoundsException past the end. */
	public static String ListGetAt(String list, int position, String delimiters) {
		return ListFunc.ListToArray(list, delimiters).get(position - 1);
	}

	/** The keyed hash of the message's UTF-8 bytes as upper-case hex; algorithm names a JCA Mac such as HMACSHA256. */
	public static String HMac(Object message, String key, String algorithm) throws IOException {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
			return HexFormat.of().withUpperCase().formatHex(mac.doFinal(Cast._String(message).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
