package coldfusion.runtime;

/** Page base with the language's built-in functions as public static methods. */
public abstract class CFPage extends CfJspPage {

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
}
