package coldfusion.runtime.locale;

import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.UTCOleDateTime;
import coldfusion.util.DateUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A locale of the language: formats dates and times with the locale's styles (short, medium, long, full) or
 * with a mask of the language, and reads the locale's date-time strings. Dates are written in the request time
 * zone, or in UTC when marked so.
 */
public class CFLocale extends CFLocaleBase {
	private static final int[] STYLES = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
	private static final String[] STYLE_NAMES = {"short", "medium", "long", "full"};

	public CFLocale(Locale locale) {
		super(locale);
	}

	public String FormatDate(Date date) {
		return FormatDate(date, "short");
	}

	public String FormatDate(Date date, String mask) {
		int style = style(mask);
		return format(style >= 0 ? DateFormat.getDateInstance(style, locale)
				: DateUtils.getCFDateTimeFormat(mask, locale, DateUtils.ALLOWED_DATE), date);
	}

	public String FormatTime(Date date) {
		return FormatTime(date, "short");
	}

	public String FormatTime(Date date, String mask) {
		int style = style(mask);
		return format(style >= 0 ? DateFormat.getTimeInstance(style, locale) : timeFormat(mask), date);
	}

	/** A time mask of the language as a formatter: m and M are minutes, a single t the one-letter A/P marker. */
	private DateFormat timeFormat(String mask) {
		String pattern = DateUtils.replaceCharsOnTimeMask(DateUtils.getEscapedMask(DateUtils.ALLOWED_TIME, mask));
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
		String lower = mask.toLowerCase();
		if (lower.indexOf('t') > -1 && lower.indexOf("tt") == -1)
			symbols.setAmPmStrings(new String[] {"A", "P"});
		return new SimpleDateFormat(pattern, symbols);
	}

	/** Reads a date-time written in one of the locale's styles; the whole string must be read. */
	public OleDateTime ParseDateTime(String s) {
		String value = s.trim();
		for (int dateStyle : STYLES) {
			for (int timeStyle : STYLES) {
				Date d = parse(DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale), value);
				if (d != null)
					return new OleDateTime(d);
			}
			Date d = parse(DateFormat.getDateInstance(dateStyle, locale), value);
			if (d != null)
				return new OleDateTime(d);
		}
		throw new InvalidDateTimeException(s, locale);
	}

	private static Date parse(DateFormat format, String value) {
		format.setLenient(false);
		format.setTimeZone(TimeZone.getTimeZone(DateUtils.getZoneId()));
		ParsePosition pos = new ParsePosition(0);
		Date d = format.parse(value, pos);
		return pos.getIndex() == value.length() ? d : null;
	}

	private static String format(DateFormat format, Date date) {
		format.setTimeZone(date instanceof UTCOleDateTime ? TimeZone.getTimeZone("UTC")
				: TimeZone.getTimeZone(DateUtils.getZoneId()));
		return format.format(date);
	}

	private static int style(String mask) {
		for (int i = 0; i < STYLE_NAMES.length; i++)
			if (STYLE_NAMES[i].equalsIgnoreCase(mask.trim()))
				return STYLES[i];
		return -1;
	}
}
