package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup in the bundle coldfusion/util/messages.properties. A key is looked up first under the simple
 * name of the caller's class ("Class.key"), then as it is given; arguments fill MessageFormat placeholders.
 */
public final class RB {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("coldfusion.util.messages");

	private RB() {
	}

	public static String getString(Object ctx, String key, Object... args) {
		String pattern = lookup(ctx, key);
		if (pattern == null)
			return key;
		return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}

	private static String lookup(Object ctx, String key) {
		Class<?> c = ctx instanceof Class ? (Class<?>) ctx : ctx == null ? null : ctx.getClass();
		if (c != null) {
			String name = c.getName();
			String simple = name.substring(name.lastIndexOf('.') + 1);
			String value = find(simple + "." + key);
			if (value != null)
				return value;
		}
		return find(key);
	}

	private static String find(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
