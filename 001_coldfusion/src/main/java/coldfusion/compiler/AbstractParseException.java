package coldfusion.compiler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** A parse error at a token whose message names the subclass and its public fields. */
public abstract class AbstractParseException extends ParseException {
	private static final long serialVersionUID = 1L;

	public AbstractParseException(Token token) {
		super(token);
	}

	public String getMessage() {
		StringBuilder sb = new StringBuilder(super.getMessage());
		for (Field f : getClass().getFields())
			if (!Modifier.isStatic(f.getModifiers()) && f.getDeclaringClass() != ParseException.class)
				try {
					sb.append(", ").append(f.getName()).append('=').append(f.get(this));
				} catch (IllegalAccessException e) {
					// not readable: left out
				}
		return sb.toString();
	}
}
