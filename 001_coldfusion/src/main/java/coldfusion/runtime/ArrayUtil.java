package coldfusion.runtime;

import java.util.List;

/** The language's array functions. */
public class ArrayUtil {

	/** The elements as text, joined by the delimiter. */
	public static String ArrayToList(List array, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.size(); i++)
			sb.append(i > 0 ? delimiter : "").append(Cast._String(array.get(i)));
		return sb.toString();
	}
}
