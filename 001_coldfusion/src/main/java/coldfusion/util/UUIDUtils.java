package coldfusion.util;

import java.util.UUID;

/** Unique identifiers. */
public class UUIDUtils {

	/**
	 * A random UUID: in the language's form (8-4-4-16 hexadecimal digits) when languageForm is true, else in
	 * the standard 8-4-4-4-12 form.
	 */
	public static String createUUID(boolean languageForm) {
		String id = UUID.randomUUID().toString().toUpperCase();
		return languageForm ? id.substring(0, 23) + id.substring(24) : id;
	}
}
