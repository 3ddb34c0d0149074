package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;

/** The language's list functions: a list is a string of elements between delimiter characters. */
public class ListFunc {

	/** The elements of a list split on any of the delimiter characters; empty elements are dropped. */
	public static List<String> ListToArray(String list, String delimiters) {
		List<String> elements = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= list.length(); i++) {
			if (i == list.length() || delimiters.indexOf(list.charAt(i)) >= 0) {
				if (i > start)
					elements.add(list.substring(start, i));
				start = i + 1;
			}
		}
		return elements;
	}
}
