package coldfusion.runtime;

import coldfusion.util.DateUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the language's date-time strings: an ODBC literal ({ts '...'}, {d '...'}, {t '...'}), a numeric date
 * (m/d/y, m-d-y, m.d.y, or y-m-d when the first number has four digits), or a date with an English month name
 * ("January 5, 2024", "5 Jan 2024", an optional weekday), each optionally followed by a time h:mm[:ss[.lll]]
 * with an optional AM/PM and an optional Z or +hh:mm offset. A time alone falls on 30 December 1899. Without
 * an offset the fields are read in the request time zone.
 */
public final class CFDateTimeParser {
	private static final Pattern ODBC = Pattern.compile("\\{\\s*(?:ts|d|t)\\s*'(.*)'\\s*}", Pattern.CASE_INSENSITIVE);
	private static final Pattern TIME = Pattern.compile("(?:^|(?<=[\\sT]))(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?"
			+ "(?:\\s*([AaPp])\\.?[Mm]?\\.?)?(?:\\s*(Z|[+-]\\d{2}:?\\d{2}))?$");
	private static final Pattern NUMERIC_DATE = Pattern.compile("(\\d{1,4})([-/.])(\\d{1,2})\\2(\\d{1,4})");
	private static final String[] MONTHS = lower(new DateFormatSymbols(Locale.ENGLISH).getMonths());
	private static final String[] WEEKDAYS = lower(new DateFormatSymbols(Locale.ENGLISH).getWeekdays());

	private CFDateTimeParser() {
	}

	/** Returns the date the string names, or null when it names none. */
	public static Date parseDateTime(String s) {
		s = s.trim();
		Matcher odbc = ODBC.matcher(s);
		if (odbc.matches())
			s = odbc.group(1).trim();
		int hour = 0, minute = 0, second = 0, milli = 0;
		TimeZone zone = TimeZone.getTimeZone(DateUtils.getZoneId());
		Matcher t = TIME.matcher(s);
		if (t.find()) {
			hour = Integer.parseInt(t.group(1));
			minute = Integer.parseInt(t.group(2));
			second = t.group(3) == null ? 0 : Integer.parseInt(t.group(3));
			milli = t.group(4) == null ? 0 : Integer.parseInt((t.group(4) + "00").substring(0, 3));
			if (t.group(5) != null) {
				if (hour < 1 || hour > 12)
					return null;
				hour = hour % 12 + (Character.toLowerCase(t.group(5).charAt(0)) == 'p' ? 12 : 0);
			}
			if (t.group(6) != null)
				zone = TimeZone.getTimeZone(t.group(6).equals("Z") ? "UTC" : "GMT" + t.group(6));
			s = s.substring(0, t.start()).replaceAll("[\\sT,]+$", "");
		}
		int[] ymd = s.isEmpty() ? new int[] {1899, 12, 30} : readDate(s);
		if (ymd == null)
			return null;
		Calendar c = new GregorianCalendar(zone);
		c.setLenient(false);
		c.clear();
		c.set(ymd[0], ymd[1] - 1, ymd[2], hour, minute, second);
		c.set(Calendar.MILLISECOND, milli);
		try {
			return new OleDateTime(c.getTime());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Year, month (1-based) and day of a date without time, or null. */
	private static int[] readDate(String s) {
		Matcher n = NUMERIC_DATE.matcher(s);
		if (n.matches()) {
			if (n.group(1).length() == 4)
				return new int[] {Integer.parseInt(n.group(1)), Integer.parseInt(n.group(3)), Integer.parseInt(n.group(4))};
			if (n.group(4).length() == 3)
				return null;
			return new int[] {year(n.group(4)), Integer.parseInt(n.group(1)), Integer.parseInt(n.group(3))};
		}
		int month = 0;
		String[] numbers = new String[2];
		int count = 0;
		for (String word : s.split("[\\s,./-]+")) {
			if (word.isEmpty())
				continue;
			if (Character.isDigit(word.charAt(0))) {
				if (count == 2 || !word.chars().allMatch(Character::isDigit) || word.length() > 4)
					return null;
				numbers[count++] = word;
			} else if (month == 0 && (month = find(MONTHS, word) + 1) > 0) {
				// the month
			} else if (find(WEEKDAYS, word) < 0) {
				return null;
			}
		}
		if (month == 0 || count == 0)
			return null;
		if (count == 1)
			return numbers[0].length() > 2 ? new int[] {year(numbers[0]), month, 1} : null;
		boolean yearFirst = numbers[0].length() > 2;
		return new int[] {year(numbers[yearFirst ? 0 : 1]), month, Integer.parseInt(numbers[yearFirst ? 1 : 0])};
	}

	/** Two-digit years pivot at 30, as in DateUtils. */
	private static int year(String y) {
		int v = Integer.parseInt(y);
		return y.length() > 2 ? v : v + (v < 30 ? 2000 : 1900);
	}

	/** Index of the name that the word (three letters or more) begins, or -1. */
	private static int find(String[] names, String word) {
		String w = word.toLowerCase(Locale.ENGLISH);
		for (int i = 0; w.length() >= 3 && i < names.length; i++)
			if (!names[i].isEmpty() && names[i].startsWith(w))
				return i;
		return -1;
	}

	private static String[] lower(String[] names) {
		String[] out = new String[names.length];
		for (int i = 0; i < names.length; i++)
			out[i] = names[i].toLowerCase(Locale.ENGLISH);
		return out;
	}
}
