package coldfusion.tagext.html.form;

import java.util.ArrayList;
import java.util.List;

/** The client-side checks of a form control, as script that stands inside a double-quoted attribute. */
public class JavascriptHelper {

	/**
	 * A script that checks the element's value as it loses the focus and shows the message when a check fails:
	 * required, MAXLENGTH among the validation types, the pattern, and the range (bounds given as text, "null" for
	 * an open side). pattern, min and max may be null.
	 */
	public static String getOnBlur(FormChildTag tag, String validate, String message, String pattern, String min, String max, String maxLength,
			boolean required) {
		List<String> fails = new ArrayList<>();
		if (required)
			fails.add("v==''");
		if (validate.contains("MAXLENGTH") && Integer.parseInt(maxLength) > 0)
			fails.add("v.length>" + maxLength);
		if (pattern != null)
			fails.add("(v!='' && !new RegExp('" + quote(pattern) + "').test(v))");
		if (min != null && !min.equals("null"))
			fails.add("(v!='' && !(Number(v)>=Number('" + quote(min) + "')))");
		if (max != null && !max.equals("null"))
			fails.add("(v!='' && !(Number(v)<=Number('" + quote(max) + "')))");
		if (fails.isEmpty())
			return "";
		String text = message != null ? message : "Error in " + tag.name + " text.";
		return "var v=this.value; if (" + String.join(" || ", fails) + ") alert('" + quote(text) + "');";
	}

	/** Text inside a single-quoted script string that stands inside a double-quoted attribute. */
	private static String quote(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
