package coldfusion.runtime;

import coldfusion.util.RB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Base of every error a page can see. Unchecked; subclasses carry their values in public fields and pass no
 * message text: the message is built from the class name and those fields.
 */
public class NeoException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public Locale locale = Locale.getDefault();

	public NeoException() {
	}

	public NeoException(Throwable cause) {
		super(cause);
	}

	/** For the errors that carry their message text as it is given. */
	protected NeoException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	private String message;

	public String getType() {
		return "Application";
	}

	public String getMessage() {
		if (message != null)
			return message;
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		String fields = describeFields();
		if (fields.length() > 0)
			sb.append(": ").append(fields);
		if (getCause() != null)
			sb.append(fields.length() > 0 ? " (" : ": ").append(getCause().toString()).append(fields.length() > 0 ? ")" : "");
		return sb.toString();
	}

	public String getDetail() {
		return "";
	}

	public String getString(Object exc, String key, Locale locale) {
		return RB.getString(exc, key);
	}

	private String describeFields() {
		StringBuilder sb = new StringBuilder();
		for (Class<?> c = getClass(); c != null && c != NeoException.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isPublic(m) || Modifier.isStatic(m))
					continue;
				try {
					Object v = f.get(this);
					if (v == null)
						continue;
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(f.getName()).append('=').append(v);
				} catch (IllegalAccessException e) {
					// a public field of a non-public nested class: leave it out
				}
			}
		}
		return sb.toString();
	}
}
