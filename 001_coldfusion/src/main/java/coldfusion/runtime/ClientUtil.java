package coldfusion.runtime;

import java.util.Hashtable;
import java.util.Map;

/** The text form client variables are stored in: "name=value#" for each variable, a '#' in a value doubled. */
public class ClientUtil {

	public static String Pack(Hashtable vars) {
		StringBuilder sb = new StringBuilder();
		for (Object o : vars.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			sb.append(e.getKey()).append('=').append(Cast._String(e.getValue()).replace("#", "##")).append('#');
		}
		return sb.toString();
	}

	/** The variables of a packed text; none for null. */
	public static Hashtable UnPack(String packed) {
		Hashtable vars = new Hashtable();
		int i = 0;
		int eq;
		while (packed != null && (eq = packed.indexOf('=', i)) > 0) {
			StringBuilder value = new StringBuilder();
			int j = eq + 1;
			for (; j < packed.length(); j++) {
				char c = packed.charAt(j);
				if (c == '#' && (j + 1 == packed.length() || packed.charAt(++j) != '#'))
					break;
				value.append(c);
			}
			vars.put(packed.substring(i, eq), value.toString());
			i = j;
		}
		return vars;
	}
}
