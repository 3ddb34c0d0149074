package coldfusion.runtime;

import java.util.Locale;

/** The language's conversions between values. */
public final class Cast {
	private Cast() {
	}

	public static boolean _boolean(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		if (o instanceof String) {
			String s = ((String) o).trim().toLowerCase(Locale.ENGLISH);
			switch (s) {
			case "yes":
			case "true":
				return true;
			case "no":
			case "false":
				return false;
			default:
				try {
					return Double.parseDouble(s) != 0;
				} catch (NumberFormatException e) {
					throw new BooleanStringConversionException((String) o);
				}
			}
		}
		throw new BooleanConversionException(o);
	}

	public static String _String(Object o) {
		if (o == null)
			return "";
		return o.toString();
	}

	public static double _double(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return (Boolean) o ? 1 : 0;
		if (o instanceof String) {
			String s = ((String) o).trim();
			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				String l = s.toLowerCase(Locale.ENGLISH);
				if (l.equals("yes") || l.equals("true"))
					return 1;
				if (l.equals("no") || l.equals("false"))
					return 0;
			}
		}
		throw new NumberConversionException(o);
	}

	public static int _int(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o instanceof String) {
			try {
				return Integer.parseInt(((String) o).trim());
			} catch (NumberFormatException e) {
				// falls through to the double form, as "3.0" and "yes" are numbers too
			}
		}
		return (int) _double(o);
	}

	public static int _int(String s) {
		return _int((Object) s);
	}

	public static long _long(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof String) {
			try {
				return Long.parseLong(((String) o).trim());
			} catch (NumberFormatException e) {
				// falls through to the double form
			}
		}
		return (long) _double(o);
	}

	/** A value that is no boolean at all. */
	public static class BooleanConversionException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public Object value;

		public BooleanConversionException(Object value) {
			this.value = value;
		}
	}

	/** A string that does not read as a boolean. */
	public static class BooleanStringConversionException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String value;

		public BooleanStringConversionException(String value) {
			this.value = value;
		}
	}

	/** A value that does not read as a number. */
	public static class NumberConversionException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public Object value;

		public NumberConversionException(Object value) {
			this.value = value;
		}
	}
}
