package coldfusion.runtime;

import coldfusion.util.DateUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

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
		if (o instanceof Date) {
			SimpleDateFormat f = new SimpleDateFormat("'{ts '''yyyy-MM-dd HH:mm:ss'''}'", Locale.ENGLISH);
			f.setTimeZone(zoneOf((Date) o));
			return f.format(o);
		}
		return o.toString();
	}

	public static double _double(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return (Boolean) o ? 1 : 0;
		if (o instanceof Date) {
			long t = ((Date) o).getTime();
			return (t + zoneOf((Date) o).getOffset(t)) / (double) DAY_MILLIS + OLE_EPOCH_DAYS;
		}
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

	/** Days from 30 December 1899, day 0 of the OLE date numbering, to 1 January 1970. */
	private static final int OLE_EPOCH_DAYS = 25569;
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * A date as it is, a number or numeric string as an OLE day number (the fraction is the time of day), any
	 * other string as the language's date-time parser reads it; null gives null.
	 */
	public static Date _Date(Object o) {
		if (o == null || o instanceof Date)
			return (Date) o;
		if (o instanceof Number || (o instanceof String && CFPage.IsNumeric(o))) {
			double days = _double(o);
			double whole = Math.floor(days);
			Calendar c = new GregorianCalendar(zoneOf(null));
			c.clear();
			c.set(1899, Calendar.DECEMBER, 30);
			c.add(Calendar.DATE, (int) whole);
			c.add(Calendar.MILLISECOND, (int) Math.round((days - whole) * DAY_MILLIS));
			return new OleDateTime(c.getTime());
		}
		Date d = o instanceof String ? CFDateTimeParser.parseDateTime((String) o) : null;
		if (d == null)
			throw new DateConversionException(o);
		return d;
	}

	/** The zone a date's fields are read in: UTC for a date marked so, else the request's. */
	private static TimeZone zoneOf(Date d) {
		return d instanceof UTCOleDateTime ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(DateUtils.getZoneId());
	}

	/** A value that does not read as a date. */
	public static class DateConversionException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public Object value;

		public DateConversionException(Object value) {
			this.value = value;
		}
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

	/** A map as it is; an exception as a struct of its Type, Message, Detail and StackTrace. */
	public static Map _Map(Object o) {
		if (o instanceof Map)
			return (Map) o;
		if (o instanceof Throwable) {
			Throwable t = (Throwable) o;
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			Struct s = new Struct();
			s.put("Type", t instanceof NeoException ? ((NeoException) t).getType() : t.getClass().getName());
			s.put("Message", t.getMessage() == null ? "" : t.getMessage());
			s.put("Detail", t instanceof NeoException ? ((NeoException) t).getDetail() : "");
			s.put("StackTrace", trace.toString());
			return s;
		}
		throw new MapConversionException(o);
	}

	/** A value that is no struct. */
	public static class MapConversionException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public Object value;

		public MapConversionException(Object value) {
			this.value = value;
		}
	}

	/** Whether date strings are parsed in conversions on this thread; on unless a caller turns it off. */
	public static final ThreadLocal<Boolean> parseDateInThread = ThreadLocal.withInitial(() -> Boolean.TRUE);

	/** The value converted to Boolean, Integer, Long, Float, Double, BigDecimal or String; else cast as it is. */
	public static Object _cast(Object o, Class<?> c) {
		if (c.isInstance(o))
			return o;
		if (c == Boolean.class)
			return _boolean(o);
		if (c == Integer.class)
			return _int(o);
		if (c == Long.class)
			return _long(o);
		if (c == Float.class)
			return (float) _double(o);
		if (c == Double.class)
			return _double(o);
		if (c == BigDecimal.class)
			return new BigDecimal(_String(o).trim());
		if (c == String.class)
			return _String(o);
		return c.cast(o);
	}
}
