/*
 * Static date and time helpers: reading, shifting, comparing and diffing dates, turning
 * mask-language date and time masks into SimpleDateFormat patterns, parsing and formatting strings
 * through locale objects, building dates from field values and describing time zones. Most helpers
 * read fields through per-thread Calendar instances: getCalendar re-points the thread's calendar
 * at the current FusionContext zone, or the JVM default, on every fetch, and UTCOleDateTime values
 * use a separate per-thread UTC calendar. Since one calendar is reused within a thread, each
 * helper sets or clears it before reading. getCFDateTimeFormat and the masked parseDateTime quote
 * literal text with getEscapedMask before swapping mask letters.
 */
package coldfusion.util;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.DateInvalidArgumentException;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.IllegalDateArgumentException;
import coldfusion.runtime.IllegalDateFormatException;
import coldfusion.runtime.IllegalNumRangeException;
import coldfusion.runtime.MonthInvalidArgumentException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UTCOleDateTime;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleDateFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.runtime.locale.CFLocaleTimeFormatException;
import coldfusion.server.ServiceFactory;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * All members are static, and the only state is the per-thread calendars plus values read once at
 * class load, such as system properties.
 */
public class DateUtils {
    /**
     * Characters getEscapedMask leaves unquoted for date-time masks; any other character is
     * wrapped in single quotes so SimpleDateFormat treats it as literal text. formatDateTime and
     * the masked parseDateTime escape against this set.
     */
    public static final String ALLOWED_DATE_TIME = "'\"kKfFeEwWnNHMSLTzZXhmslt: dDmMyYgG-/";
    /**
     * Character set for date-only masks, meant to be passed as allowedChars to getEscapedMask or
     * getCFDateTimeFormat.
     */
    public static final String ALLOWED_DATE = "'\"kKfFeEwWhHmMsSdDmMyYgGzzZX-/ ";
    /**
     * Holds the same characters as ALLOWED_DATE_TIME, so time masks escaped against it keep the
     * same letters unquoted.
     */
    public static final String ALLOWED_TIME = "'\"kKfFeEwWnNHMSLTzZXhmslt: dDmMyYgG-/";
    /**
     * Computed once at class load from the JVM default locale; when false, _parseDateTime retries
     * a failed parse with the default locale's own parser.
     */
    public static final boolean IS_ENGLISH_DEFAULT_LOCALE =
            Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());
    
    /**
     * Replacement AM/PM markers: once installed in a formatter's symbols, it prints and parses a
     * single letter for the half of the day instead of the locale's full strings.
     */
    private static final String[] AMPM = {"A", "P"};
    /**
     * Read once at class load from the coldfusion.dateformat.lenient system property, false unless
     * set to "true". It governs only the default-zone per-thread calendars; when false,
     * out-of-range fields make getTime throw IllegalArgumentException, which createDate and
     * createDateTime turn into their own errors.
     */
    private static final boolean COLDFUSION_DATE_FORMAT_LENIENT = Boolean.valueOf(System.getProperty(
            "coldfusion.dateformat.lenient", "false"));
    
    /**
     * One mutable Calendar per thread, built on first use with the JVM default zone and locale and
     * re-zoned by getCalendar on each fetch. Sharing a single instance across threads would let
     * concurrent set and get calls interleave on the same fields.
     */
    private static ThreadLocal<Calendar> calendarTL = new ThreadLocal<Calendar>() {
        @Override
        protected Calendar initialValue() {
            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(COLDFUSION_DATE_FORMAT_LENIENT);
            return calendar;
        }
    };
    
    /**
     * Per-thread calendar fixed to UTC and always non-lenient, used for UTCOleDateTime values and
     * for the utc2local conversion; getCalendar(Date) never passes it through updateTimeZone, so
     * its zone stays UTC.
     */
    private static ThreadLocal<Calendar> UTCcalendarTL = new ThreadLocal<Calendar>() {
        @Override
        protected Calendar initialValue() {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setLenient(false);
            return calendar;
        }
    };
    
    
    /**
     * Returns the thread's default calendar after updateTimeZone, so field reads reflect the
     * current context zone; the caller must set its time or clear it first, because it still holds
     * whatever the previous helper left.
     */
    private static Calendar getCalendar() {
        Calendar calendar = calendarTL.get();
        return updateTimeZone(calendar);
    }
    
    
    /**
     * Chooses the zone from the current FusionContext when one exists and has a zone, otherwise
     * the JVM default, and applies it to the given calendar in place, only when it differs from
     * the calendar's current zone. The same instance is returned so calls can chain.
     */
    public static Calendar updateTimeZone(Calendar calendar) {
        FusionContext fContext = FusionContext.getCurrent();
        TimeZone zone;
        
        // The assignment inside the condition captures the context zone, so the matching branch
        // needs no body.
        if ((fContext != null) && ((zone = fContext.getTimezone()) != null)) {
            // zone is the configured application timezone.
        } else {
            zone = TimeZone.getDefault();
        }

        if (!zone.equals(calendar.getTimeZone())) {
            calendar.setTimeZone(zone);
        }
        
        return calendar;
    }
    
    /**
     * Same zone choice as updateTimeZone, returned as a java.time ZoneId for createDateTimeV2.
     */
    public static ZoneId getZoneId() {
        FusionContext fContext = FusionContext.getCurrent();
        TimeZone zone;
        
        if ((fContext != null) && ((zone = fContext.getTimezone()) != null)) {
            // zone is the configured application timezone.
        } else {
            zone = TimeZone.getDefault();
        }

        return zone.toZoneId();
        
    }
    /**
     * Picks the UTC calendar for UTCOleDateTime values and the context-zone calendar for any other
     * Date, then loads the instant. The returned object is the thread's shared calendar, so its
     * fields are only valid until the next helper call that fetches it.
     */
    public static Calendar getCalendar(Date d) {
        Calendar calendar = null;
        if (d instanceof UTCOleDateTime) {
            calendar = UTCcalendarTL.get();
        } else {
            calendar = getCalendar();
        }
        calendar.setTime(d);
        return calendar;
    }
    
    /**
     * Hands out the thread's UTC calendar as is, still holding whatever time it last received.
     */
    public static Calendar getUTCCalendar() {
        return UTCcalendarTL.get();
    }
    
    /**
     * Public access to the context-zone calendar; getCFDateTimeFormat installs it in the
     * formatters it builds.
     */
    public static Calendar getDefaultCalendar() {
        return getCalendar();
    }
    
    
    /**
     * Returns the specified part of a date
     *
     * @param datepart part of date we want, e.g. 'm' for month, 'q' for quarter
     * @param date date
     * @return the specified date part
     */
    public static int getDatePart(String datepart, Date date) {
        // Fields are read in the zone chosen by the date's type, so a UTCOleDateTime yields UTC
        // fields.
        Calendar calendar = getCalendar(date);
        if ("m".equalsIgnoreCase(datepart)) {
            // Calendar months are zero-based, hence the +1.
            return 1 + calendar.get(Calendar.MONTH);
        }
        if ("q".equalsIgnoreCase(datepart)) {
            // Integer division groups months three at a time: August has MONTH 7, 7 / 3 = 2, so
            // quarter 3.
            return 1 + calendar.get(Calendar.MONTH) / 3;
        }
        // special case required since Calendar does not have a ww mapping
        if ("ww".equalsIgnoreCase(datepart)) {
            // Week numbers bypass the field map and use getWeekOfYear's default rules, which
            // renumber late December.
            return getWeekOfYear(date, null);
        }
        // Every other part goes through the private field map, which throws
        // IllegalDateArgumentException for an unknown part.
        return calendar.get(getDatePart(datepart));
    }
    
    /**
     * Computes week of year on a fresh US-locale calendar (Sunday start, week 1 holds the first of
     * January) in the JVM default zone, so neither the default locale nor the shared calendars
     * play a part. "iso" and "gregorian", in any case, apply their own rules; any other mask, or
     * null, takes the default path with its December corrections.
     */
    public static int getWeekOfYear(Date date, String mask) {
        //to make DateUtils default Locale independent
        Calendar calendar = Calendar.getInstance(Locale.US);
        if (mask != null) {
            if (mask.toLowerCase().equals("iso")) {
                // ISO 8601 weeks: Monday start and a first week with at least four days in the new
                // year, so late December can fall in week 1 and early January in week 52 or 53.
                calendar.setMinimalDaysInFirstWeek(4);
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.setTime(date);
                return calendar.get(Calendar.WEEK_OF_YEAR);
            } else if (mask.toLowerCase().equalsIgnoreCase("gregorian")) {
                // US Gregorian rules with Sunday as first day; the result is the plain Calendar
                // week number without the December corrections below.
                GregorianCalendar gregorianCalendar = new GregorianCalendar(Locale.US);
                gregorianCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                gregorianCalendar.setTime(date);
                return gregorianCalendar.get(Calendar.WEEK_OF_YEAR);
            }
        }
        calendar.setLenient(false);
        calendar.setTime(date);
        int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);
        int dayofmonth = calendar.get( Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        // initialize weekofyear using default logic
        int weekofyear = calendar.get(Calendar.WEEK_OF_YEAR);
        // if it's Dec 26,27,28,29,30,31, Calendar may roll over to week 1, while CF counts on to 53/54
        if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER && dayofmonth >= 26) {
            // For 26 to 31 December the Calendar result is replaced using only the day of month,
            // the weekday (Sunday = 1) and leap-year status: matching days get 53, a leap year's
            // 31 December on a Sunday gets 54, and unmatched days keep the Calendar value.
            if (isLeapYear(year)) {
                if (dayofmonth == 26 && 1 <= dayofweek && dayofweek <= 3) {
                    weekofyear = 53;
                }
                if (dayofmonth == 27 && 1 <= dayofweek && dayofweek <= 4) {
                    weekofyear = 53;
                }
                if (dayofmonth == 28 && 1 <= dayofweek && dayofweek <= 5) {
                    weekofyear = 53;
                } else if (dayofmonth == 29 && 1 <= dayofweek && dayofweek <= 6) {
                    weekofyear = 53;
                } else if (dayofmonth == 30) {
                    weekofyear = 53;
                }else if (dayofmonth == 31) {
                    if(dayofweek == 1){
                        weekofyear = 54;
                    } else {
                        weekofyear = 53;
                    }
                }
            } else { // non-leap year
                // Example: a non-leap year's 30 December on a Monday has dayofweek 2, passes the
                // day-30 test (1 to 6) and gets 53, while a 30 December on a Saturday (7) keeps
                // the Calendar value.
                if (dayofmonth == 26 && 1 <= dayofweek && dayofweek <= 2) {
                    weekofyear = 53;
                } else if (dayofmonth == 27 && 1 <= dayofweek && dayofweek <= 3) {
                    weekofyear = 53;
                } else if (dayofmonth == 28 && 1 <= dayofweek && dayofweek <= 4) {
                    weekofyear = 53;
                } else if (dayofmonth == 29 && 1 <= dayofweek && dayofweek <= 5) {
                    weekofyear = 53;
                } else if (dayofmonth == 30 && 1 <= dayofweek && dayofweek <= 6) {
                    weekofyear = 53;
                } else if (dayofmonth == 31) {
                    // In a non-leap year the 31st is 53 whatever its weekday.
                    weekofyear = 53;
                }
            }
        }
        return weekofyear;
    }
    
    /**
     * Maps a part code, in any case, to the Calendar field used by calendar.get and calendar.add.
     * "m" yields the zero-based MONTH field, which the public getDatePart adjusts, and "q" has no
     * field, so both public callers handle it before calling here.
     */
    private static int getDatePart(String datepart) throws IllegalDateArgumentException {
        if ("yyyy".equalsIgnoreCase(datepart)) {
            return Calendar.YEAR;
        }
        if ("m".equalsIgnoreCase(datepart)) {
            return Calendar.MONTH;
        }
        if ("y".equalsIgnoreCase(datepart)) {
            return Calendar.DAY_OF_YEAR;
        }
        if ("d".equalsIgnoreCase(datepart)) {
            return Calendar.DATE;
        }
        if ("w".equalsIgnoreCase(datepart)) {
            return Calendar.DAY_OF_WEEK;
        }
        if ("ww".equalsIgnoreCase(datepart)) {
            return Calendar.WEEK_OF_YEAR;
        }
        if ("h".equalsIgnoreCase(datepart)) {
            return Calendar.HOUR_OF_DAY;
        }
        if ("n".equalsIgnoreCase(datepart)) {
            return Calendar.MINUTE;
        }
        if ("s".equalsIgnoreCase(datepart)) {
            return Calendar.SECOND;
        }
        if ("l".equalsIgnoreCase(datepart)) {
            return Calendar.MILLISECOND;
        }
        // does not have a q mapping for Calendar
        throw new IllegalDateArgumentException(datepart);
    }
    
    /**
     * Adds the specified date part to a date
     *
     * @param datepart part of date we want, e.g. 'm' for month, 'q' for quarter
     * @param units string number of units to add
     * @param date date
     * @return the new date
     * @throws NumberFormatException
     */
    public static OleDateTime addDate(String datepart, String units, Date date)
    throws NumberFormatException {
        // Cast._int does the string-to-int conversion, so its conversion errors reach the caller
        // before any date work starts.
        int intunits = Cast._int(units);
        return addDate(datepart, intunits, date);
    }
    
    /**
     * Adds units of the given part in the zone chosen by the date's type and returns a new object
     * of the same UTC-or-local kind; the input Date is left unchanged since only the calendar is
     * moved.
     */
    public static OleDateTime addDate(String datepart, int intunits, Date date)
    throws NumberFormatException {
        Calendar calendar = getCalendar(date);
        if ("q".equalsIgnoreCase(datepart)) {
            // A quarter is three months; Calendar.add clamps the day to the target month, so 31
            // January plus one quarter gives 30 April.
            calendar.add(Calendar.MONTH, 3 * intunits);
        } else
            // if we are advancing/decreasing by weekdays, then we want
            // to skip Saturday and Sunday
        if ("w".equalsIgnoreCase(datepart)) {
            // Weekday stepping first moves to an anchor: the Monday of the current week when
            // adding, the Friday when subtracting, with weekend days moving forward to Monday or
            // back to Friday. offset records the distance from the anchor and is added back to
            // intunits, so the final add only has to turn whole five-day blocks into seven
            // calendar days.
            int offset;
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            if (intunits >= 0) {
                offset = (dayOfWeek - Calendar.MONDAY);
                // Saturday gives 5, reduced to -2, so the add below moves it forward two days to
                // Monday; Sunday gives -1 and moves forward one day.
                if (offset >= 5) {
                    offset -= 7;
                }
            } else {
                // Subtracting anchors on Friday: Monday gives -4 and moves forward four days,
                // Saturday gives 1 and moves back one day, and Sunday's -5 becomes 2, moving back
                // two days.
                offset = -(6 - dayOfWeek);
                if (offset <= -5) {
                    offset += 7;
                }
            }
            calendar.add(Calendar.DAY_OF_WEEK, -offset);
            // From a weekend start, the move to the anchor already counts as one weekday step, so
            // offset is zeroed and one unit is consumed in the direction of travel; zero units
            // stay zero and leave the date on the anchor, so Saturday plus 0 gives Monday.
            if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                offset = 0;
                if (intunits > 0) {
                    intunits--;
                }
                if (intunits < 0) {
                    intunits++;
                }
            }
            intunits += offset;
            // Java integer division truncates toward zero, so both signs split cleanly: Wednesday
            // plus 3 becomes Monday plus 5, giving 7 days to the next Monday, and Wednesday minus
            // 3 becomes Friday minus 5, giving minus 7 days to the previous Friday.
            calendar.add(Calendar.DAY_OF_WEEK, (intunits / 5) * 7 + intunits % 5);
        } else {
            // All other parts map through the private getDatePart; an unknown part throws there
            // before any result is built.
            calendar.add(getDatePart(datepart), intunits);
        }
        // The result keeps the input's kind so later reads still use the matching calendar.
        if (date instanceof UTCOleDateTime) {
            return new UTCOleDateTime(calendar.getTime());
        }
        return new OleDateTime(calendar.getTime());
    }
    
    /**
     * Switches a date between the local and UTC kinds. "local2utc" keeps the same instant and only
     * retypes it as UTCOleDateTime, so later field reads and formatting use UTC. "utc2local"
     * returns a UTC-typed input's instant as a plain OleDateTime; for a local input it reads the
     * wall-clock fields in the context zone and reinterprets them as UTC fields, which moves the
     * instant. Any other type text throws InvalidDateConversionTypeException.
     */
    public static OleDateTime convertDate(String conversionType, Date date) {
        Calendar c = getCalendar(date);
        if (conversionType.equalsIgnoreCase("local2utc")) {
            return new UTCOleDateTime(c.getTime());
        } else if (conversionType.equalsIgnoreCase("utc2local")) {
            Calendar utcCal = getUTCCalendar();
            if (date instanceof UTCOleDateTime) {
                utcCal.setTime(date);
                return new OleDateTime(utcCal.getTime());
            }
            // clear drops the previous time so the six-field set fully defines the result, and
            // milliseconds need their own set. Example: 10:00 local in a zone five hours behind
            // UTC becomes 10:00 UTC, which reads as 05:00 locally.
            utcCal.clear();
            utcCal.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
            utcCal.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
            c.setTime(utcCal.getTime());
            return new OleDateTime(c.getTime());
        } else {
            throw new InvalidDateConversionTypeException(conversionType);
        }
    }
    
    
    /**
     * Second-level comparison, so two dates differing only in milliseconds compare equal.
     */
    public static int compareDate(Date date1, Date date2) {
        return compareDate(date1, date2, "s");
    }
    
    
    /**
     * Compares two dates, and returns an integer to indicate the relative difference
     * i.e. -1 (first date is earlier), 0 (dates are the same) or 1 (second date
     * is earlier)
     *
     * @param date1  first date
     * @param date2  second date
     * @param part the date part to be used for comparison e.g. 'm' for month
     * @return 0,1 or -1 , depending on date difference
     */
    public static int compareDate(Date date1, Date date2, String part) throws IllegalDateArgumentException {
        // Each branch reads date1's fields, then reuses the same calendar for date2, so both are
        // read in the zone chosen by date1's type. When a coarser field differs, the branch
        // recurses to that coarser part, so the sign comes from the first differing field from
        // year down; any part without a branch, such as "q" or "w", throws.
        if (part.equalsIgnoreCase("yyyy")) {
            Calendar calendar = getCalendar(date1);
            int y1 = calendar.get(Calendar.YEAR);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            if (y1 > y2) {
                return 1;
            } else if (y1 < y2) {
                return -1;
            } else {
                return 0;
            }
        } else if (part.equalsIgnoreCase("m")) {
            Calendar calendar = getCalendar(date1);
            int y1 = calendar.get(Calendar.YEAR);
            int m1 = calendar.get(Calendar.MONTH);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            int m2 = calendar.get(Calendar.MONTH);
            if (y2 == y1) {
                if (m1 > m2) {
                    return 1;
                } else if (m1 < m2) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                // Years differ, so the year comparison decides: March of one year against January
                // of the next returns -1.
                return compareDate(date1, date2, "yyyy");
            }
        } else if (part.equalsIgnoreCase("d")) {
            Calendar calendar = getCalendar(date1);
            int y1 = calendar.get(Calendar.YEAR);
            int m1 = calendar.get(Calendar.MONTH);
            int d1 = calendar.get(Calendar.DATE);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            int m2 = calendar.get(Calendar.MONTH);
            int d2 = calendar.get(Calendar.DATE);
            if (y2 == y1 && m2 == m1) {
                if (d1 > d2) {
                    return 1;
                } else if (d1 < d2) {
                    return -1;
                } else {
                    return 0;
                }
            } else if (y2 != y1) {
                return compareDate(date1, date2, "yyyy");
            } else {
                return compareDate(date1, date2, "m");
            }
        } else if (part.equalsIgnoreCase("h")) {
            Calendar calendar = getCalendar(date1);
            int y1 = calendar.get(Calendar.YEAR);
            int m1 = calendar.get(Calendar.MONTH);
            int d1 = calendar.get(Calendar.DATE);
            int h1 = calendar.get(Calendar.HOUR_OF_DAY);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            int m2 = calendar.get(Calendar.MONTH);
            int d2 = calendar.get(Calendar.DATE);
            int h2 = calendar.get(Calendar.HOUR_OF_DAY);
            if (y2 == y1 && m2 == m1 && d2 == d1) {
                if (h1 > h2) {
                    return 1;
                } else if (h1 < h2) {
                    return -1;
                } else {
                    return 0;
                }
            } else if (y2 != y1) {
                return compareDate(date1, date2, "yyyy");
            } else if (m2 != m1) {
                return compareDate(date1, date2, "m");
            } else {
                return compareDate(date1, date2, "d");
            }
        } else if (part.equalsIgnoreCase("n")) {
            Calendar calendar = getCalendar(date1);
            int y1 = calendar.get(Calendar.YEAR);
            int m1 = calendar.get(Calendar.MONTH);
            int d1 = calendar.get(Calendar.DATE);
            int h1 = calendar.get(Calendar.HOUR_OF_DAY);
            int n1 = calendar.get(Calendar.MINUTE);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            int m2 = calendar.get(Calendar.MONTH);
            int d2 = calendar.get(Calendar.DATE);
            int h2 = calendar.get(Calendar.HOUR_OF_DAY);
            int n2 = calendar.get(Calendar.MINUTE);
            if (y2 == y1 && m2 == m1 && d2 == d1 && h2 == h1) {
                if (n1 > n2) {
                    return 1;
                } else if (n1 < n2) {
                    return -1;
                } else {
                    return 0;
                }
            } else if (y2 != y1) {
                return compareDate(date1, date2, "yyyy");
            } else if (m2 != m1) {
                return compareDate(date1, date2, "m");
            } else if (d2 != d1) {
                return compareDate(date1, date2, "d");
            } else {
                return compareDate(date1, date2, "h");
            }
        } else if (part.equalsIgnoreCase("s")) {
            Calendar calendar = getCalendar(date1);
            int y1 = calendar.get(Calendar.YEAR);
            int m1 = calendar.get(Calendar.MONTH);
            int d1 = calendar.get(Calendar.DATE);
            int h1 = calendar.get(Calendar.HOUR_OF_DAY);
            int n1 = calendar.get(Calendar.MINUTE);
            int s1 = calendar.get(Calendar.SECOND);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            int m2 = calendar.get(Calendar.MONTH);
            int d2 = calendar.get(Calendar.DATE);
            int h2 = calendar.get(Calendar.HOUR_OF_DAY);
            int n2 = calendar.get(Calendar.MINUTE);
            int s2 = calendar.get(Calendar.SECOND);
            if (y2 == y1 && m2 == m1 && d2 == d1 && h2 == h1 && n2 == n1) {
                if (s1 > s2) {
                    return 1;
                } else if (s1 < s2) {
                    return -1;
                } else {
                    return 0;
                }
            } else if (y2 != y1) {
                return compareDate(date1, date2, "yyyy");
            } else if (m2 != m1) {
                return compareDate(date1, date2, "m");
            } else if (d2 != d1) {
                return compareDate(date1, date2, "d");
            } else if (h2 != h1) {
                return compareDate(date1, date2, "h");
            } else {
                return compareDate(date1, date2, "n");
            }
        } else if (part.equalsIgnoreCase("l")) {
            // Milliseconds use the same cascade written as successive tests; the recursive calls
            // fetch the calendar again, which is fine because every field was already copied into
            // locals.
            Calendar calendar = getCalendar(date1);
            int y1 = calendar.get(Calendar.YEAR);
            int m1 = calendar.get(Calendar.MONTH);
            int d1 = calendar.get(Calendar.DATE);
            int h1 = calendar.get(Calendar.HOUR_OF_DAY);
            int n1 = calendar.get(Calendar.MINUTE);
            int s1 = calendar.get(Calendar.SECOND);
            int l1 = calendar.get(Calendar.MILLISECOND);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            int m2 = calendar.get(Calendar.MONTH);
            int d2 = calendar.get(Calendar.DATE);
            int h2 = calendar.get(Calendar.HOUR_OF_DAY);
            int n2 = calendar.get(Calendar.MINUTE);
            int s2 = calendar.get(Calendar.SECOND);
            int l2 = calendar.get(Calendar.MILLISECOND);
            if (y1 != y2) {
                return compareDate(date1, date2, "yyyy");
            } else if (m1 != m2) {
                return compareDate(date1, date2, "m");
            } else if (d1 != d2) {
                return compareDate(date1, date2, "d");
            } else if (h1 != h2) {
                return compareDate(date1, date2, "h");
            } else if (n1 != n2) {
                return compareDate(date1, date2, "n");
            }
            if (s1 != s2) {
                return compareDate(date1, date2, "s");
            }
            return Integer.compare(l1, l2);
        }
        // does not have a q mapping for Calendar
        throw new IllegalDateArgumentException(part);
    }
    
    
    /**
     * Calculate the number of working days between two dates
     *
     * @return long number of weekdays between two dates
     */
    private static long getWorkingDaysDiff(Date d1, Date d2) {
        // Orders the dates so the arithmetic runs forward, negating the count at the end when they
        // were swapped.
        boolean bSwitched = false;
        if (d1.after(d2)) {
            Date tempDate = d1;
            d1 = d2;
            d2 = tempDate;
            bSwitched = true;
        }
        long workingdaysdiff = 0;
        // Fresh calendars in the JVM default zone with Sunday as first day; the context zone is
        // not applied here.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setFirstDayOfWeek(Calendar.SUNDAY);
        c2.setFirstDayOfWeek(Calendar.SUNDAY);
        c1.setTime(d1);
        c2.setTime(d2);
        int dw1 = c1.get(Calendar.DAY_OF_WEEK);
        int dw2 = c2.get(Calendar.DAY_OF_WEEK);
        // treat weekend as Friday re calcs
        if (dw1 == Calendar.SATURDAY) {
            // A Saturday moves back one day and a Sunday two, so weekend dates count as the
            // preceding Friday.
            dw1 = Calendar.FRIDAY;
            c1.add(Calendar.DATE, -1);
        } else if (dw1 == Calendar.SUNDAY) {
            dw1 = Calendar.FRIDAY;
            c1.add(Calendar.DATE, -2);
        }
        // treat weekend as Friday re calcs
        if (dw2 == Calendar.SATURDAY) {
            dw2 = Calendar.FRIDAY;
            c2.add(Calendar.DATE, -1);
        } else if (dw2 == Calendar.SUNDAY) {
            dw2 = Calendar.FRIDAY;
            c2.add(Calendar.DATE, -2);
        }
        // offset is the weekday's distance from Monday, 0 to 4 after the weekend shift; both
        // calendars then move back to their Mondays so the spans between them are whole weeks.
        int offset1 = (dw1 - Calendar.MONDAY);
        int offset2 = (dw2 - Calendar.MONDAY);
        c1.add(Calendar.DATE, -offset1);
        c2.add(Calendar.DATE, -offset2);
        // Both diffs go through the DST adjustment in getDateDiff, so a week crossing a clock
        // change still counts as 7 days rather than 6 days and 23 hours.
        long weeksdiff = getDateDiff("ww", c1.getTime(), c2.getTime());
        long daysdiff = getDateDiff("d", c1.getTime(), c2.getTime());
        // Each whole week contributes five working days: days minus two per week, then the
        // position in the end week is added and the start position removed. Example: Monday to
        // Wednesday of the next week gives 7 days and 1 week, 7 - 2 = 5, plus 2 - 0, so 7 working
        // days.
        workingdaysdiff = daysdiff - (2 * weeksdiff);
        workingdaysdiff = workingdaysdiff + offset2 - offset1;
        if (bSwitched) {
            workingdaysdiff *= -1;
        }
        return workingdaysdiff;
    }
    
    /**
     * Calculate the date difference (in various units of time)
     * between two dates
     * @param datepart the unit
     * @param date1 first date
     * @param date2 second date
     * @return date difference
     */
    public static long getDateDiff(String datepart, Date date1, Date date2) throws IllegalDateArgumentException {
        // Equal instants give 0 for every part before the part is examined.
        if (date1.equals(date2)) {
            return 0;
        }
        long l1 = date1.getTime();
        long l2 = date2.getTime();
        
        // Day-based parts account for daylight saving; time parts use the plain epoch difference
        if (!(datepart.equalsIgnoreCase("s") || datepart.equalsIgnoreCase("n")
        || datepart.equalsIgnoreCase("h") || datepart.equalsIgnoreCase("l"))) {
            // DST_OFFSET is added to each instant so a day shortened or lengthened by a clock
            // change still divides to a whole day: a 23-hour span from midnight to midnight across
            // a spring change gains one hour on the later end and becomes 24 hours, one day. The
            // zone is the context zone or the JVM default, whatever the dates' types.
            TimeZone zone = FusionContext.getCurrent().getTimezone();
            if (zone == null) {
                zone = TimeZone.getDefault();
            }
            GregorianCalendar g = new GregorianCalendar(zone);
            g.setTime(date1);
            l1 += g.get(Calendar.DST_OFFSET); //add DST offset
            g.setTime(date2);
            l2 += g.get(Calendar.DST_OFFSET); //add DST offset
        }
        
        
        // Units cascade by division that truncates toward zero: -90 seconds gives -1 minute and 47
        // hours gives 1 day, and weeks are whole seven-day blocks.
        long millisbetween = l2 - l1;
        long secsbetween   = millisbetween / 1000;
        long minsbetween   = secsbetween   / 60;
        long hoursbetween  = minsbetween   / 60;
        long daysbetween   = hoursbetween  / 24;
        long weeksbetween  = daysbetween   / 7;
        long monthsbetween = 0;
        long yearsbetween  = 0;
        long quartersbetween = 0;
        
        // Month-based parts come from MonthDiff's calendar count; yyyy and q truncate it, so 14
        // months give 1 year and 4 quarters.
        if (datepart.equalsIgnoreCase("yyyy") || datepart.equalsIgnoreCase("m") ||
                datepart.equalsIgnoreCase("q")) {
            monthsbetween   = MonthDiff(date1, date2);
            yearsbetween    = monthsbetween / 12;
            quartersbetween = monthsbetween / 3;
        }
        
        
        if (datepart.equalsIgnoreCase("l")) {
            return millisbetween;
        } else
        if (datepart.equalsIgnoreCase("s")) {
            return secsbetween;
        } else
        if (datepart.equalsIgnoreCase("n")) {
            return minsbetween;
        } else
        if (datepart.equalsIgnoreCase("h")) {
            return hoursbetween;
        } else
        if (datepart.equalsIgnoreCase("d") || datepart.equalsIgnoreCase("y")) {
            // "y" (day of year) counts days the same way as "d".
            return daysbetween;
        } else
        if (datepart.equalsIgnoreCase("ww")) {
            return weeksbetween;
        } else
        if (datepart.equalsIgnoreCase("w")) {
            // Working days come from their own calendar walk and ignore the values computed above.
            return getWorkingDaysDiff(date1, date2);
        } else
        if (datepart.equalsIgnoreCase("yyyy")) {
            return yearsbetween;
        } else
        if (datepart.equalsIgnoreCase("m")) {
            return monthsbetween;
        } else
        if (datepart.equalsIgnoreCase("q")) {
            return quartersbetween;
        }
        
        
        throw new IllegalDateArgumentException(datepart);
    }
    
    /**
     * Number of whole months between two dates, negative if date1 is after date2
     */
    private static long MonthDiff(Date date1, Date date2) {
        // Counts months by calendar fields rather than elapsed time, in the context zone when one
        // is set and otherwise the JVM default, after ordering the dates; the sign is restored on
        // return.
        boolean bSwitched = false;
        if (date1.after(date2)) {
            Date tempDate = date1;
            date1 = date2;
            date2 = tempDate;
            bSwitched = true;
        }
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        FusionContext fContext = FusionContext.getCurrent();
        TimeZone tz = null;
        if (fContext != null) {
            tz = fContext.getTimezone();
            if (tz != null) {
                cal1.setTimeZone(tz);
                cal2.setTimeZone(tz);
            }
        }
        cal1.setTime(date1);
        cal2.setTime(date2);
        
        long lMonthDiff = 0;
        // The year difference drops by one when the later month comes earlier in the year, then
        // the month gap is added modulo 12. Example: 15 November of one year to 10 February two
        // years later: 2 years become 1, giving 12, plus 12 + 1 - 10 = 3, so 15, and the day check
        // below makes it 14.
        long lYearDiff = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH);
        int month2 = cal2.get(Calendar.MONTH);
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);
        
        if (lYearDiff > 0) {
            if (month1 > month2) {
                lYearDiff -= 1;
            }
            lMonthDiff += (lYearDiff * 12);
        }
        if (month1 > month2) {
            lMonthDiff += 12 + month2 - month1;
        } else {
            lMonthDiff += month2 - month1;
        }
        // A later start day means the last month is incomplete, unless the end falls on the last
        // day of its month: 31 January to 28 February of a non-leap year still counts as 1.
        if (day1 > day2) {
            // if date2 falls on the last day of its month (e.g. Feb 28)
            // then we want to count that as a month
            if (!isDateEndOfMonth(cal2)) {
                lMonthDiff--;
            }
        }
        
        // On equal days the time of day decides: a date built from date2's day with date1's hour,
        // minute and second that lies after date2 means the last month is not complete. Example:
        // the 10th at 15:00 to the 10th two months later at 09:00 gives 1. The decrement never
        // takes the count below zero.
        if (day1 == day2) {
            Calendar cal3 = new GregorianCalendar(year2, month2, day2,
                    cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), cal1.get(Calendar.SECOND));
            if (tz != null) {
                cal3.setTimeZone(tz);
            }
            if (cal3.getTime().compareTo(cal2.getTime()) > 0) {
                if (lMonthDiff > 0) {
                    lMonthDiff -= 1;
                }
            }
        }
        return bSwitched ? -lMonthDiff : lMonthDiff;
    }
    
    /** is the calendar date the end of the month, e.g. Feb 28 in
     * non-leap year
     * @return true if calendar date End Of the month
     */
    private static boolean isDateEndOfMonth(Calendar cal) {
        // getActualMaximum uses the calendar's own year and month, so February yields 29 in a leap
        // year.
        int lastDay = cal.getActualMaximum(Calendar.DATE);
        return cal.get(Calendar.DATE) == lastDay;
    }
    
    
    /**
     * Quotes characters missing from allowedChars so SimpleDateFormat reads them as literal text.
     * A lone disallowed character is wrapped on its own; a run of two or more opens one quote that
     * is closed before the next allowed character. A quote already in the mask is copied, and its
     * text passes through up to the mask's own closing quote. Examples with ALLOWED_DATE_TIME:
     * "dd.mm" becomes "dd'.'mm" and "yyyy||dd" becomes "yyyy'||'dd".
     */
    public static String getEscapedMask(String allowedChars, String mask) {
        StringBuilder newMaskSb = new StringBuilder();
        
        // quote characters not in allowedChars so that they are treated as literals;
        // a quote still open at the end of the mask is closed
        boolean bOpenQuote = false;
        // openInMask marks a quote that came from the mask; only quotes this method added are
        // closed early.
        boolean openInMask = false;
        for (int x = 0; x < mask.length(); x++) {
            char c = mask.charAt(x);
            if (!bOpenQuote) {
                if (c == '\'') {
                    newMaskSb.append(c);
                    bOpenQuote = true;
                    openInMask = true;
                } else if (allowedChars.indexOf(c) < 0) {
                    if (x + 1 < mask.length() && (allowedChars.indexOf(mask.charAt(x + 1)) < 0)) {
                        newMaskSb.append('\'');
                        newMaskSb.append(c);
                        bOpenQuote = true;
                    } else {
                        newMaskSb.append('\'');
                        newMaskSb.append(c);
                        newMaskSb.append('\'');
                    }
                } else {
                    newMaskSb.append(c);
                }
            } else { // quote is already open
                newMaskSb.append(c);
                if (c == '\'') {
                    bOpenQuote = false;
                    openInMask = false;
                } else {
                    if (x + 1 < mask.length() && (allowedChars.indexOf(mask.charAt(x + 1)) >= 0) && !openInMask) {
                        newMaskSb.append('\'');
                        bOpenQuote = false;
                    }
                }
                
            }
        }
        
        // A quote still open at the end is closed so the pattern is well formed; this also closes
        // a mask's own unterminated literal.
        if (bOpenQuote) {
            newMaskSb.append('\'');
        }
        
        return newMaskSb.toString();
    }
    
    /**
     * Build a SimpleDateFormat object, with a specified
     * date mask and a Locale object
     *
     * @param mask date mask
     * @param locale   locale
     * @return SimpleDateFormat object
     */
    public static SimpleDateFormat getCFDateTimeFormat(String mask, Locale locale, String allowedChars) {
        // Escaping runs first, and the letter swaps skip quoted text, so literal characters are
        // never turned into pattern letters.
        mask = getEscapedMask(allowedChars, mask);
        
        String maskLcase = mask.toLowerCase();
        SimpleDateFormat sdf = null;
        
        // Override default AM/PM String. CF mask specifies A as AM and P as PM
        // instead of the defaults "AM" and "PM". JAVA does not allow single A or P.
        // Hence this additional check
        if (maskLcase.indexOf('t') > -1 && maskLcase.indexOf("tt") == -1) {
            // A t with no tt anywhere, matched on the lower-cased escaped mask, selects the
            // single-letter markers; a tt keeps the locale's own markers.
            DateFormatSymbols dfs = new DateFormatSymbols(locale);
            dfs.setAmPmStrings(AMPM);
            sdf = new SimpleDateFormat(replaceCharsOnDateTimeMask(mask), dfs);
        } else {
            sdf = new SimpleDateFormat(replaceCharsOnDateTimeMask(mask), locale);
        }
        // The formatter gets the per-thread context-zone calendar, so it formats in the current
        // context zone and with that calendar's leniency; formatDateTime can still set another
        // zone afterwards.
        sdf.setCalendar(DateUtils.getDefaultCalendar());
        return sdf;
    }
    
    /**
     * Replace ddd with EEE (abbreviated day of week) outside quotes in a mask string
     *
     * @param mask mask
     * @return new mask
     */
    
    public static String replace_ddd(String mask) {
        // Matching runs on a lower-cased copy, so DDD matches too, while edits go to a builder
        // over the original. Each window is tested against the unchanged copy, so overlapping runs
        // are all replaced: "dddd" becomes "EEEE", the full weekday name, while "dd" stays as it
        // is.
        String maskLcase = mask.toLowerCase();
        int len = mask.length();
        StringBuilder newMaskSb = new StringBuilder(mask);
        char c;
        boolean withinQuote = false;
        // Stopping at len - 2 keeps i + 2 in range; a quote in the last two positions cannot
        // precede a run of three.
        for (int i = 0; i < len - 2; i++) {
            c = maskLcase.charAt(i);
            if (c == '\'') { // it's fine between quotes
                if (withinQuote) {
                    withinQuote = false;
                } else {
                    withinQuote = true;
                }
            } else {
                if (!withinQuote && (maskLcase.charAt(i) == 'd' && maskLcase.charAt(i + 1) == 'd' &&
                        maskLcase.charAt(i + 2) == 'd')) {
                    newMaskSb.setCharAt(i, 'E');
                    newMaskSb.setCharAt(i + 1, 'E');
                    newMaskSb.setCharAt(i + 2, 'E');
                }
            }
        }
        return newMaskSb.toString();
    }
    
    /**
     * Convert a CF date/time mask into a SimpleDateFormat pattern, replacing
     * time characters first and then date characters, outside quoted text.
     *
     * @param mask mask
     * @return new mask
     */
    public static String replaceCharsOnDateTimeMask(String mask) {
        
        // Both passes read letters from the original mask and write into the same buffer, so a
        // letter produced by the time pass is never reinterpreted by the date pass. Example:
        // "mm/dd/yyyy hh:nn tt" becomes "MM/dd/yyyy hh:mm aa": n turns into minutes, m into month
        // and t into the AM/PM letter.
        char[] buff = mask.toCharArray();
        // false keeps capital M for the date pass, where both m and M mean month.
        replaceCharsOnTimeMask(mask, buff, false);
        replaceCharsOnDateMask(mask, buff);
        return createMask(buff);
    }
    
    /**
     * Convert a CF date mask into a SimpleDateFormat pattern
     *
     * @param mask mask
     * @return new mask
     */
    
    public static String replaceCharsOnDateMask(String mask) {
        
        // Date pass only, so time letters such as n and l are left as they are.
        char[] buff = mask.toCharArray();
        replaceCharsOnDateMask(mask, buff);
        return createMask(buff);
    }
    
    /**
     * Convert a CF time mask into a SimpleDateFormat pattern
     *
     * @param mask mask
     * @return new mask
     */

    public static String replaceCharsOnTimeMask(String mask) {
        
        char[] buff = mask.toCharArray();
        // true makes capital M mean minutes as well, while lower-case m passes through as the Java
        // minute letter, so "HH:MM:ss" becomes "HH:mm:ss".
        replaceCharsOnTimeMask(mask, buff, true);
        return createMask(buff);
    }

    /**
     * Read once at class load; Boolean.getBoolean is true only when the property equals "true"
     * ignoring case. When off, D stays the Java day-in-year letter.
     */
    private static boolean treatCapitalDAsDayOfMonth = Boolean.getBoolean("coldfusion.datemask.useDasdayofmonth");
    
    /**
     * Replace the date characters of a mask in buff, outside quoted text
     * @param mask mask
     * @param buff buffer
     */
    private static void replaceCharsOnDateMask(String mask, char[] buff) {
        
        // The quote toggles before the letter test, so quote characters are never mapped and
        // letters between a pair of quotes are left unchanged.
        boolean withinQuote = false;
        char c;
        
        // buff comes from mask.toCharArray in every caller, so the two share indexes.
        for (int i = 0; i < buff.length; i++) {
            c = mask.charAt(i);
            if (c == '\'') {
                withinQuote = !withinQuote;
            }
            if (!withinQuote) {
                if (c == 'M' || c == 'm') {
                    // M outside of quotes can only be treated as Month, so replace with upper MM
                    buff[i] = 'M';
                } else if (c == 'D' && treatCapitalDAsDayOfMonth) {
                    // enabled by the system property coldfusion.datemask.useDasdayofmonth
                    buff[i] = 'd';
                } else if (c == 'g') {
                    // Lower-case g, upper-case Y and lower-case e map to the Java era, year and
                    // day-name letters; characters with no mapping keep their buffer value.
                    buff[i] = 'G';
                } else if (c == 'Y') {
                    buff[i] = 'y';
                } else if (c == 'e') {
                    buff[i] = 'E';
                } else if (c == 'f') {
                    // f maps to Java F (day of week in month)
                    buff[i] = 'F';
                }
                
            }
        }
    }
    
    /**
     * Replace the time characters of a mask in buff, outside quoted text
     * @param mask mask
     * @param buff buffer
     * @param maintainOldBehaviour impacts capital M
     */
    private static void replaceCharsOnTimeMask(String mask, char[] buff, boolean maintainOldBehaviour) {
        
        // Same quote tracking as the date pass, so quoted text keeps its letters.
        boolean withinQuote = false;
        char c;
        
        for (int i = 0; i < buff.length; i++) {
            c = mask.charAt(i);
            if (c == '\'') {
                withinQuote = !withinQuote;
            }
            if (!withinQuote) {
                if ((maintainOldBehaviour && c == 'M') || c == 'n' || c == 'N') {
                    // n outside of quotes can only be treated as Minutes, so replace with lower mm
                    buff[i] = 'm';
                } else if (c == 'S') {
                    // Capital S means seconds here, while l or L take the Java S for milliseconds;
                    // since the mask is read rather than the buffer, the new S is never turned
                    // into s.
                    buff[i] = 's';
                } else if (c == 'L' || c == 'l') {
                    buff[i] = 'S';
                } else if (c == 't' || c == 'T') {
                    // t or T becomes the Java AM/PM letter a; getCFDateTimeFormat and the masked
                    // parseDateTime decide whether it shows one letter or the locale's marker.
                    buff[i] = 'a';
                } else if (c == 'e') {
                    buff[i] = 'E';
                } else if (c == 'f') {
                    // f maps to Java F (day of week in month)
                    buff[i] = 'F';
                } else if (c == 'g') {
                    buff[i] = 'G';
                }
                
                
            }
        }
    }
    
    /**
     * The ddd swap runs last, on text the letter passes have already converted.
     */
    private static String createMask(char[] buff) {
        
        String newMask = new String(buff, 0, buff.length);
        newMask = replace_ddd(newMask);
        
        return newMask;
    }
    
    /**
     * Calculate whether year is Leap Year
     *
     * @param year  year
     * @return   true if a leap year
     */
    public static boolean isLeapYear(int year) {
        // Every fourth year is leap; from 1582 on, century years are leap only when divisible by
        // 400. Example: 1700 is not leap, 1600 is, and 1500 counts as leap because it precedes
        // 1582.
        boolean isLeap = ((year % 4) == 0);
        if (isLeap && (year >= 1582)) {
            if ((year % 400) != 0 && (year % 100) == 0) {
                isLeap = false;
            }
        }
        return isLeap;
    }
    
    public static boolean isDateObject(Object object) {
        return object instanceof Date;
    }
    
    
    /**
     * Strings are trimmed and tried with the full parse chain, where a null result, including a
     * failed default-locale retry, means not a date. Other types, numbers included, are not dates
     * here.
     */
    public static boolean isDate(Object o) {
        if (o instanceof Date) {
            return true;
        } else if (o instanceof String) {
            return (_parseDateTime(((String) o).trim()) != null);
        }
        return false;
    }
    
    /**
     * Parse a date/time string
     *
     * @param date date/time string
     * @return numeric date/time
     */
    public static double getNumericDate(String date) {
        // Parses through parseDateTime, which throws on failure, then Cast._double converts the
        // Date to its numeric form.
        return Cast._double(parseDateTime(date));
    }
    
    
    /**
     * Parse a date/time string, and convert it to a Java Date object
     *
     * @param date date/time string
     * @return Date  date/time
     * @exception  IllegalDateArgumentException
     */
    public static Date parseDateTime(String date) {
        // Parsing uses the trimmed text, but the error carries the text as given.
        Date d = _parseDateTime(date.trim());
        if (d == null) {
            throw new IllegalDateArgumentException(date);
        }
        return d;
    }
    
    public static Date _parseDateTime(String date) {
        // A null from CFDateTimeParser means no match. When the JVM default language is not
        // English, the text is retried with the default locale's CFLocale parser, and a
        // RuntimeWrapper from that retry is swallowed so the result stays null.
        Date d = CFDateTimeParser.parseDateTime(date.trim());
        if (d == null && !IS_ENGLISH_DEFAULT_LOCALE) {
            try {
                return parseDateTime(date, Locale.getDefault());
            }
            catch (RuntimeWrapper wrapper) {}
        }
        return d;
    }
    
    /**
     * Return a date/time, given a date/time string, and a date/time mask
     *
     * @param  date date/time string
     * @param  style date/time mask
     * @return Date date/time
     */
    public static Date parseDateTime(String date, String style) {
        // An empty or STANDARD style, in any case, uses the general parser.
        style = style.trim();
        
        if (style.equals("") || style.equalsIgnoreCase("STANDARD")) {
            return parseDateTime(date);
        } else {
            date = date.trim();
            String styleOrig = style;
            try {
                // POP uses the mail date format
                if (styleOrig.equalsIgnoreCase("POP")) {
                    // POP, in any case, delegates to the mail spool service's date parser; a
                    // non-null result is retyped as UTC with local2utc, keeping the instant, and a
                    // null falls through to IllegalDateArgumentException.
                    Date d = ServiceFactory.getMailSpoolService().getMailDateFormat(date);
                    if (d != null) {
                        // mail dates are returned as UTC
                        return DateUtils.convertDate("local2utc", d);
                    }
                } else {
                
                    // Characters outside ALLOWED_DATE_TIME are quoted before conversion; the
                    // formatter uses the JVM default locale since none is passed.
                    style = getEscapedMask(ALLOWED_DATE_TIME, style);
                    
                    SimpleDateFormat dateFormat;
                    
                    String styleLcase = style.toLowerCase();
                    
                    // Override default AM/PM String. CF mask specifies A as AM and P as PM
                    // instead of the defaults "AM" and "PM". JAVA does not allow single A or P.
                    // Hence this additional check
                    if (styleLcase.indexOf('t') > -1 && styleLcase.indexOf("tt") == -1) {
                        // Default-locale symbols with single-letter AM/PM, chosen by the same t
                        // and tt test as getCFDateTimeFormat.
                        DateFormatSymbols dfs = new DateFormatSymbols();
                        dfs.setAmPmStrings(AMPM);
                        dateFormat = new SimpleDateFormat(replaceCharsOnDateTimeMask(style), dfs);
                    } else {
                        dateFormat = new SimpleDateFormat(replaceCharsOnDateTimeMask(style));
                    }
                    
                    // DateFormat.parse reads from the start of the text and ignores anything after
                    // a match; the formatter is lenient by default and works in the JVM default
                    // zone, not the context zone.
                    Date d = dateFormat.parse(date);
                    if (d != null) {
                        return d;
                    }
                }
                throw new IllegalDateArgumentException(date);
            } catch (ParseException e) {
                // A ParseException means the text did not fit the mask and is reported against the
                // date; an IllegalArgumentException comes from a pattern SimpleDateFormat rejects
                // and is reported against the original style.
                throw new IllegalDateArgumentException(date);
            } catch (IllegalArgumentException e) {
                throw new IllegalDateFormatException(styleOrig);
            }
        }
    }
    
    
    /**
     * Resolves the locale to a CFLocale, falling back to the manager's default CFLocale when null,
     * and parses with it. The locale errors are wrapped in RuntimeWrapper so _parseDateTime can
     * catch them.
     */
    public static OleDateTime parseDateTime(String date, Locale locale) {
        try {
            CFLocaleMgr cfLocaleMgr = CFLocaleMgr.getMgr();
            if (locale == null) {
                // fall back to the default CF locale
                locale = cfLocaleMgr.getDefaultCFLocale().GetJavaLocaleObj();
            }
            CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
            return cflocale.ParseDateTime(date);
        } catch (CFLocaleBase.InvalidDateTimeException | CFLocaleMgrException e) {
            throw new RuntimeWrapper(e);
        }
    }
    
    
    
    /**
     * Formats a value with the locale's default date format. Null and blank strings give an empty
     * string; Date values format directly; non-numeric strings are parsed by the locale first;
     * numbers and numeric strings convert through Cast._Date; any other type fails. Every failure,
     * including the explicit one, surfaces as CFLocaleDateFormatException carrying the value's
     * string form.
     */
    public static String formatDate(Object date, CFLocale cflocale) {
        if (date == null) {
            return "";
        }
        
        try {
            if (date instanceof Date) {
                return cflocale.FormatDate((Date)date);
            } else if (date instanceof String && !CFPage.IsNumeric(date)) {
                if (((String)date).trim().length() == 0) {
                    return "";
                } else {
                    return cflocale.FormatDate(cflocale.ParseDateTime((String)date));
                }
            } else if (!CFPage.IsNumeric(date)) {
                throw new CFLocaleDateFormatException(Cast._String(date));
            } else {
                return cflocale.FormatDate(Cast._Date(date));
            }
        } catch (Exception e) {
            throw new CFLocaleDateFormatException(Cast._String(date));
        }
    }
    
    
    /**
     * Masked variant with one more fallback: a non-numeric string the locale cannot parse gets a
     * second try through Cast._Date, and if that also fails the locale's original parse error is
     * rethrown, which the outer handler turns into CFLocaleDateFormatException.
     */
    public static String formatDate(Object date, CFLocale cflocale, String mask) {
        if (date == null) {
            return "";
        }
        
        try {
            if (date instanceof Date) {
                return cflocale.FormatDate((Date)date, mask);
            } else {
                boolean isNumeric = CFPage.IsNumeric(date);
                if (date instanceof String && !isNumeric) {
                    if (((String)date).trim().length() == 0) {
                        return "";
                    } else {
                        Date parseDateTime = null;
                        try {
                            parseDateTime = cflocale.ParseDateTime((String)date);
                        } catch (CFLocaleBase.InvalidDateTimeException e) {
                            // if date is not a valid locale date string, then
                            // try a plain conversion of the value to a date
                            try {
                                parseDateTime = Cast._Date(date);
                            } catch (Cast.DateConversionException dateconvex) {
                                //rethrow the first ParseDateTime exception
                                throw e;
                            }
                        }
                        return cflocale.FormatDate(parseDateTime, mask);
                    }
                } else if (!isNumeric) {
                    throw new CFLocaleDateFormatException(Cast._String(date));
                }
                return cflocale.FormatDate(Cast._Date(date), mask);
            }
       } catch (CFLocaleBase.InvalidTimezoneException e) {
            // A timezone error passes through unchanged instead of becoming a format error.
            throw e;
        } catch (Exception e) {
           throw new CFLocaleDateFormatException(Cast._String(date));
        }
    }
    
    /**
     * A named style (short, medium, long, full or iso, in any case) uses a locale-built
     * DateFormat; anything else is treated as a mask through getCFDateTimeFormat. The zone
     * precedence differs: for named styles a UTCOleDateTime formats in UTC, otherwise the explicit
     * timezone, then the context zone; for masks an explicit timezone comes before the UTC type,
     * and otherwise the context-zone calendar from getCFDateTimeFormat applies.
     */
    public static String formatDateTime(Date date, String mask, CFLocale cflocale, String timezone) {

        Locale locale = cflocale.GetJavaLocaleObj();
        TimeZone tz = null;

        if (timezone != null) {
            if (timezone.trim().equals("")) {
                throw new CFLocaleBase.InvalidTimezoneException(timezone);
            }
            // TimeZone.getTimeZone falls back to GMT for unknown IDs, so an ID that does not come
            // back, ignoring case, marks a bad name: "Mars/Base" returns GMT and fails the check.
            tz = TimeZone.getTimeZone(timezone);
            // TimeZone.getTimeZone() does not throw an exception if the zone name is invalid
            if (!tz.getID().equalsIgnoreCase(timezone)) {
                throw new CFLocaleBase.InvalidTimezoneException(timezone);
            }
        }

        String maskLcase = mask.toLowerCase();

        DateFormat dateFormat = null;
        if (maskLcase.equals("short")) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        }

        if (maskLcase.equals("medium")) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        }

        if (maskLcase.equals("long")) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
        }

        if (maskLcase.equals("full")) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale);
        }

        // ISO 8601 date and time with UTC offset
        if (maskLcase.equals("iso")) {
            // XXX prints the offset with a colon, such as +05:30, and Z for a zero offset.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", locale);
        }

        if (dateFormat != null) {
            if (date instanceof UTCOleDateTime) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                // With no explicit zone and no context zone, the DateFormat keeps the JVM default
                // zone it was created with.
                if (tz == null) {
                    FusionContext fContext = FusionContext.getCurrent();
                    TimeZone appCfcTz = null;
                    if (fContext != null) {
                        appCfcTz = fContext.getTimezone();
                        if (appCfcTz != null) {
                            // use the application timezone when one is configured
                            dateFormat.setTimeZone(appCfcTz);
                        }
                    }
                } else {
                    // timezone
                    if (tz != null) {
                        dateFormat.setTimeZone(tz);
                    }
                }
            }
            return dateFormat.format(date);
        }
        
        // Custom masks are escaped against ALLOWED_DATE_TIME and converted inside
        // getCFDateTimeFormat.
        SimpleDateFormat formatter = getCFDateTimeFormat(mask, locale, ALLOWED_DATE_TIME);
        if (tz != null) {
            formatter.setTimeZone(tz);
        } else {
            if (date instanceof UTCOleDateTime) {
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
        }
        return formatter.format(date);
    }

    
    /**
     * Formats with the locale's default time format. Unlike formatDate, a blank string is not
     * special-cased and goes to the locale parser; numbers and numeric strings convert through
     * Cast._Date; every failure becomes CFLocaleTimeFormatException.
     */
    public static String formatTime(Object date, CFLocale cflocale) {
        if (date == null) {
            return "";
        }
        
        try {
            if (date instanceof Date) {
                return cflocale.FormatTime((Date)date);
            } else {
                boolean isNumeric = CFPage.IsNumeric(date);

                // non-numeric strings are parsed as locale date/time strings
                if ((date instanceof String) && !isNumeric) {
                    return cflocale.FormatTime(cflocale.ParseDateTime((String) date));
                }

                if (!isNumeric) {
                    throw new coldfusion.runtime.locale.CFLocaleTimeFormatException(date.toString());
                }
                return cflocale.FormatTime(Cast._Date(date));
            }
       } catch (Exception e) {
           throw new coldfusion.runtime.locale.CFLocaleTimeFormatException(Cast._String(date));
        }
    }
    
    /**
     * Same dispatch as the maskless formatTime, passing the mask to the locale's time formatter;
     * an unparseable string gets no Cast._Date retry.
     */
    public static String formatTime(Object date, String mask, CFLocale cflocale) {
        if (date == null) {
            return "";
        }
        
        try {
            if (date instanceof Date) {
                return cflocale.FormatTime((Date)date, mask);
            } else {

                boolean isNumeric = CFPage.IsNumeric(date);

                // non-numeric strings are parsed as locale date/time strings
                if ((date instanceof String) && !isNumeric) {
                    return cflocale.FormatTime(cflocale.ParseDateTime((String)date), mask);
                }

                if (!isNumeric) {
                    throw new CFLocaleTimeFormatException(Cast._String(date));
                }
                return cflocale.FormatTime(Cast._Date(date), mask);
            }
        } catch (Exception e) {
           throw new CFLocaleTimeFormatException(Cast._String(date));
        }


    }
    
    /**
     * Describes the context zone at the current instant.
     */
    public static Map getTimeZoneInfo() {
        // date for current time
        Date date = new Date();
        return getTimeZoneInfo(date);
    }
    
    /**
     * Uses the context-zone calendar, so offset and DST status reflect that zone at the given
     * instant. Offsets are negated, positive west of UTC: a zone at UTC-5 observing one hour of
     * DST has ZONE_OFFSET -18000 s plus DST 3600 s, giving utcTotalOffset 14400, utcHourOffset 4
     * and utcMinuteOffset 0. For UTC+5:30 all three are negative: -19800, -5 and -30, since Java's
     * remainder keeps the sign.
     */
    public static Map getTimeZoneInfo(Date date) {
        Calendar c = getCalendar();
        // clear drops state left by earlier helpers before the instant is loaded.
        c.clear();
        c.setTime(date);
        
        int sec = (c.get(Calendar.ZONE_OFFSET) / 1000) + (c.get(Calendar.DST_OFFSET) / 1000);
        sec *= -1;
        int total_min = (sec / 60);
        int hour = ((sec / 60) / 60);
        int min = total_min % 60;
        String dst_on = "NO";
        if (c.get(Calendar.DST_OFFSET) > 0) {
            dst_on = "YES";
        }
        Integer secOffset = new Integer(sec); // offset in seconds
        Integer hourOffset = new Integer(hour);
        Integer minOffset = new Integer(min);
        Map map_tbl = new Struct();
        map_tbl.put("utcTotalOffset", secOffset);
        map_tbl.put("utcHourOffset", hourOffset);
        map_tbl.put("utcMinuteOffset", minOffset);
        map_tbl.put("isDSTon", dst_on);
        map_tbl.put("timezone", c.getTimeZone().getID()); // timezone
        // local timezone, e.g. Pacific Standard Time
        map_tbl.put("name", c.getTimeZone().getDisplayName());
        // local timezone for DST period, e.g. Pacific Daylight Time
        map_tbl.put("nameDST", c.getTimeZone().getDisplayName(true, TimeZone.LONG,
                Locale.getDefault(Locale.Category.DISPLAY)));
        // short timezone, e.g. PST
        map_tbl.put("shortName", c.getTimeZone().getDisplayName(false, TimeZone.SHORT,
                Locale.getDefault(Locale.Category.DISPLAY)));
        // short timezone for DST period, e.g. PDT
        map_tbl.put("shortNameDST", c.getTimeZone().getDisplayName(true, TimeZone.SHORT,
                Locale.getDefault(Locale.Category.DISPLAY)));
        // DST offset, milliseconds
        map_tbl.put("DSTOffset", c.getTimeZone().getDSTSavings());
        return map_tbl;
    }
    
    /**
     * Describes a named zone at the current instant, with display names in the given locale. It
     * takes the thread calendar directly and sets the requested zone on it; the next getCalendar
     * call applies the context zone again, so helpers that fetch through getCalendar are not left
     * in this zone.
     */
    public static Map getTimeZoneInfo(String timezone, java.util.Locale locale) {
        Calendar calendar = calendarTL.get();

        // date for current time
        calendar.clear();

        Date date = new Date();
        calendar.setTime(date);
        
        TimeZone requiredTimeZone;

        try {
            // look up the zone id case-insensitively
            String tz = isValidTimeZone(timezone);
            // isValidTimeZone returns the canonical ID, so "utc" resolves to "UTC"; no match
            // raises InvalidTimezoneException.
            if (tz == null) {
                throw new CFLocaleBase.InvalidTimezoneException(timezone);
            }
            requiredTimeZone = TimeZone.getTimeZone(tz);
        } catch (java.time.DateTimeException  e) {
            throw new CFLocaleBase.InvalidTimezoneException(timezone);
        }

        calendar.setTimeZone(requiredTimeZone);

        // Same sign convention as the Date overload: a zone east of UTC reports negative offsets.
        int sec = (calendar.get(Calendar.ZONE_OFFSET) / 1000 + calendar.get(Calendar.DST_OFFSET) / 1000);
        sec *= -1;
        int totalMin = sec / 60;
        int hour = sec / (60 * 60);
        int min = totalMin % 60;
        boolean dstOn = false;
        if (calendar.get(Calendar.DST_OFFSET) > 0) {
            dstOn = true;
        }
        Integer secOffset = new Integer(sec); // offset in seconds
        Integer hourOffset = new Integer(hour);
        Integer minOffset = new Integer(min);
        Map timeZoneInfoMap = new Struct();
        timeZoneInfoMap.put("utcTotalOffset", secOffset);
        timeZoneInfoMap.put("utcHourOffset", hourOffset);
        timeZoneInfoMap.put("utcMinuteOffset", minOffset);
        timeZoneInfoMap.put("isDSTon", dstOn ? "YES" : "NO");
        // Unlike the Date overload, the display names below use the caller's locale rather than
        // the JVM display locale.
        timeZoneInfoMap.put("timezone", requiredTimeZone.getID());
        // local timezone, e.g. Pacific Standard Time
        timeZoneInfoMap.put("name", requiredTimeZone.getDisplayName(locale));
        // local timezone for DST period, e.g. Pacific Daylight Time
        timeZoneInfoMap.put("nameDST", requiredTimeZone.getDisplayName(true, TimeZone.LONG, locale));
        // short timezone, e.g. PST
        timeZoneInfoMap.put("shortName", requiredTimeZone.getDisplayName(false, TimeZone.SHORT, locale));
        // short timezone for DST period, e.g. PDT
        timeZoneInfoMap.put("shortNameDST", requiredTimeZone.getDisplayName(true, TimeZone.SHORT, locale));
        // DST offset, milliseconds
        timeZoneInfoMap.put("DSTOffset", requiredTimeZone.getDSTSavings());
        return timeZoneInfoMap;

    }

    /**
     * Linear scan of the JVM's zone IDs; returns the ID in its canonical spelling, or null when
     * nothing matches, including for null input.
     */
    public static String isValidTimeZone(String tz) {
        String[] availableTimeZones = TimeZone.getAvailableIDs();
        for (String tzId : availableTimeZones) {
            if (tzId.equalsIgnoreCase(tz)) {
               return tzId;
            }
        }
        return null;
    }

    /**
     * Formats date and time separately with the default CFLocale and joins them with one space;
     * any failure is logged at debug level and yields an empty string.
     */
    public static String makeDateString(Date adate, Date atime) {
        String dateTimeStr = "";
        try {
            CFLocale cflocale = CFLocaleMgr.getMgr().getDefaultCFLocale();
            String timeStr = formatTime(atime, cflocale);
            String dateStr = formatDate(adate, cflocale);
            dateTimeStr = dateStr + " " + timeStr;
        } catch(Exception e) {
            CFLogs.SERVER_LOG.debug(e);
        }
        return dateTimeStr;
    }

    /**
     * Build a Date object, given the year, month, day, hour,
     * minute and second
     *
     * @param year   year
     * @param month  month
     * @param day   day
     * @param hour   hour
     * @param minute   minute
     * @param second   second
     * @return                  Date  date object
     */
    public static OleDateTime createDateTimeV2(int year, int month, int day, int hour, int minute,
            int second) {
        // Builds the date with java.time in the context zone. LocalDateTime.of rejects
        // out-of-range fields with DateTimeException, while a local time inside a DST gap is moved
        // later by the length of the gap rather than rejected.
        try {
            // The adjusted year replaces the parameter, so error messages below show the expanded
            // year: 5 appears as 2005.
            year = adjustYear(year);
            LocalDateTime localDateTime = LocalDateTime.of(year, month, day, hour, minute, second);
            ZoneId zoneId = getZoneId();

            // a local time falling in a DST gap is shifted by ZonedDateTime.of
            // to the appropriate zone offset
            ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, zoneId);

            Date date = Date.from(zonedDateTime.toInstant());
            return new OleDateTime(date);
        } catch (java.time.DateTimeException e) {
            // The DST variant is chosen when the message names HourOfDay and the zone is in
            // daylight time at the present instant; all other failures become
            // InvalidDateException.
            if (
                    e.getMessage().contains("Invalid value for HourOfDay") &&
                    (getZoneId().getRules().isDaylightSavings(LocalDateTime.now().atZone(getZoneId()).toInstant()))) {

                StringBuilder buff = new StringBuilder();
                // The message mimics a timestamp literal: numbers are not zero-padded and the
                // seconds are followed by a colon before the closing quote.
                buff.append("{ts '").append(year).append('-').append(month).append('-');
                buff.append(day).append(' ').append(hour).append(':');
                buff.append(minute).append(':').append(second).append(':').append("'}");
                throw new InvalidDateDSTException(hour, buff.toString(),
                        getZoneId().getDisplayName(TextStyle.FULL, Locale.getDefault()),
                        "createDateTime");
            } else {
                throw new InvalidDateException("createDateTime");
            }
        }
    }

    /**
     * Builds the date on the non-lenient context-zone calendar: the year is expanded by
     * adjustYear, the month made zero-based, and getTime validates all fields together. An
     * in-range hour rejected as HOUR_OF_DAY in a zone with daylight time, the case of a wall-clock
     * hour skipped by a clock change, is reported as InvalidDateDSTException; any other rejection
     * is InvalidDateException. With coldfusion.dateformat.lenient set to true, out-of-range values
     * roll into neighbouring fields instead of throwing.
     */
    public static OleDateTime createDateTime(int year, int month, int day, int hour, int minute,
                                             int second, int millisecond) {
        Calendar calendar = getCalendar();
        // clear zeroes every field so nothing from the previous use of this thread's calendar
        // survives.
        calendar.clear();
        calendar.set(adjustYear(year), month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        Date date;
        try {
            date = calendar.getTime();
        } catch (IllegalArgumentException e) {
            if (calendar.getTimeZone().useDaylightTime() && "HOUR_OF_DAY".equals(e.getMessage())
                    && hour >=0 && hour < 24) {

                StringBuilder buff = new StringBuilder();
                // The message reports the year as passed, before adjustYear.
                buff.append("{ts '").append(year).append('-').append(month).append('-');
                buff.append(day).append(' ').append(hour).append(':');
                buff.append(minute).append(':').append(second).append(':');
                buff.append(millisecond).append("'}");
                throw new InvalidDateDSTException(hour, buff.toString(),
                        calendar.getTimeZone().getDisplayName(),
                    "createDateTime");
            } else {
                throw new InvalidDateException("createDateTime");
            }

        }
        return new OleDateTime(date);
    }
    
    /**
     * Same as the millisecond overload, with milliseconds left at zero by clear.
     */
    public static OleDateTime createDateTime(int year, int month, int day, int hour, int minute,
            int second) {
        Calendar calendar = getCalendar();
        calendar.clear();
        calendar.set(adjustYear(year), month - 1, day, hour, minute, second);
        Date date;
        try {
            date = calendar.getTime();
        } catch (IllegalArgumentException e) {
            if (calendar.getTimeZone().useDaylightTime() && "HOUR_OF_DAY".equals(e.getMessage())
                && hour >=0 && hour < 24) {

                StringBuilder buff = new StringBuilder();
                buff.append("{ts '").append(year).append('-').append(month).append('-');
                buff.append(day).append(' ').append(hour).append(':');
                buff.append(minute).append(':').append(second).append("'}");
                throw new InvalidDateDSTException(hour, buff.toString(),
                        calendar.getTimeZone().getDisplayName(),
                    "createDateTime");
            } else {
                throw new InvalidDateException("createDateTime");
            }
        }
        return new OleDateTime(date);
    }
    
    /**
     * Examples: 5 gives 2005, 29 gives 2029, 30 gives 1930, 99 gives 1999, and 100 or more stay as
     * they are; negative values are also below 30, so -5 gives 1995.
     */
    private static int adjustYear(int y) {
        // 0-29  -> 2000 + y
        // 30-99 -> 1900 + y
        // otherwise unchanged
        return y + (y < 100 ? (y < 30 ? 2000 : 1900) : 0);
    }
    
    /**
     * Build a Date object, given the year, month, and day
     *
     * @param y   year
     * @param m  month
     * @param d   day
     * @return            Date  date object
     */
    public static OleDateTime createDate(int y, int m, int d) {
        // Month is 1-based. On the default non-lenient calendar, an impossible day such as 30
        // February fails in getTime with a message naming the field. A DAY field maps to
        // DateInvalidArgumentException, a MONTH field to MonthInvalidArgumentException and any
        // other field, such as an out-of-range year, to InvalidDateException.
        Calendar calendar = getCalendar();
        // clear is needed because only year, month and day are set; without it the hour and minute
        // of the calendar's previous use would carry into the result.
        calendar.clear();
        calendar.set(adjustYear(y), m - 1, d);
        Date date = new Date(1L);
        try {
            date = calendar.getTime();
            
        } catch (Exception e) {
            // Only the start of the message is tested, and a null message leads to
            // InvalidDateException.
            if (e.getMessage() != null && e.getMessage().startsWith("DAY")) {
                throw new DateInvalidArgumentException(m, d, y);
            } else if (e.getMessage() != null && e.getMessage().startsWith("MONTH")) {
                throw new MonthInvalidArgumentException(m, d, y);
            } else {
                throw new InvalidDateException("createDate");
            }
        }
        return new OleDateTime(date);
    }
    
    /**
     * Build a Date time object, given the hour, minute, second, and
     * millisecond
     *
     * @param hour   hour
     * @param min   minute
     * @param sec   second
     * @param millisecond   millisecond
     * @return                  Date         Date object
     */
    
    public static OleDateTime createTime(int hour, int min, int sec, int millisecond) {
        // A fixed base day is set so results from this method differ only by time of day; on a
        // non-lenient calendar an out-of-range value makes getTime throw IllegalArgumentException
        // to the caller.
        Calendar calendar = getCalendar();
        calendar.clear();
        calendar.set(1899, Calendar.DECEMBER, 30, hour, min, sec);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return new OleDateTime(calendar.getTime());
    }
    
    
    
    public static int getYear(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.get(Calendar.YEAR);
    }
    
    /**
     * Sets the year on the calendar and reads it back, then writes it into the given Date itself,
     * which is returned, so every holder of that object sees the change.
     */
    public static Date setYear(Date date, int year) {
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.YEAR, year);
        // Date.setYear takes years since 1900, hence the subtraction.
        date.setYear(calendar.get(Calendar.YEAR) - 1900);
        return date;
    }
    
    public static int getQuarter(Date date) {
        Calendar calendar = getCalendar(date);
        return 1 + calendar.get(Calendar.MONTH) / 3;
    }
    
    public static int getMonth(Date date) {
        Calendar calendar = getCalendar(date);
        return 1 + calendar.get(Calendar.MONTH);
    }
    
    /**
     * Converts the 1-based month and mutates the given Date in place; Date's deprecated setters
     * work in the JVM default zone and roll out-of-range values over, so month 13 moves into
     * January of the next year.
     */
    public static Date setMonth(Date date, int month) {
        date.setMonth(month - 1);
        return date;
    }
    
    /**
     * Mutates the Date in place; day 0 becomes the last day of the previous month through Date's
     * rollover.
     */
    public static Date setDay(Date date, int day) {
        date.setDate(day);
        return date;
    }
    
    public static int getDayOfMonth(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    public static int getHour(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
    
    /**
     * Mutates the Date in place in the JVM default zone; hour 24 rolls into the next day.
     */
    public static Date setHour(Date date,int hour) {
        date.setHours(hour);
        return date;
    }
    
    public static int getMinute(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.get(Calendar.MINUTE);
    }
    
    public static Date setMinute(Date date, int minute) {
        date.setMinutes(minute);
        return date;
    }
    
    public static int getSecond(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.get(Calendar.SECOND);
    }
    
    public static Date setSecond(Date date, int second) {
        date.setSeconds(second);
        return date;
    }
    
    public static int getMillisecond(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.get(Calendar.MILLISECOND);
    }
    
    /**
     * floorDiv rounds toward negative infinity, keeping the same second for instants before the
     * epoch: -1500 ms floors to -2000, and adding 250 gives -1750, still in that second, where
     * plain division would give -1000. The millisecond is not range-checked, so 1500 spills into
     * the next second.
     */
    public static Date setMillisecond(Date date, int millisecond) {
        date.setTime(Math.floorDiv(date.getTime(), 1000) * 1000 + millisecond);
        return date;
    }

    /**
     * Returns 1 for Sunday through 7 for Saturday, read in the zone of the date's type.
     */
    public static int getDayOfWeek(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.get(Calendar.DAY_OF_WEEK);

    }

    /**
     * "iso" numbers Monday 1 through Sunday 7 via java.time; "gregorian" keeps Sunday 1 through
     * Saturday 7, since first day of week does not change DAY_OF_WEEK. Both read fields in the JVM
     * default zone; other masks and null use the calendar for the date's type.
     */
    public static int getDayOfWeek(Date date, String mask) {
        Calendar calendar = null;
        if (mask != null) {
            calendar = Calendar.getInstance(Locale.US);
            if (mask.toLowerCase().equals("iso")) {
                calendar.setTime(date);
                // Calendar months are zero-based while LocalDate's are 1-based, hence the +1.
                LocalDate date1 = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE));
                return date1.getDayOfWeek().getValue();
            } else if (mask.toLowerCase().equalsIgnoreCase("gregorian")) {
                GregorianCalendar gregorianCalendar = new GregorianCalendar(Locale.US);
                gregorianCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                gregorianCalendar.setTime(date);
                return gregorianCalendar.get(Calendar.DAY_OF_WEEK);
            }
        }
        calendar = getCalendar(date);
        return calendar.get(Calendar.DAY_OF_WEEK);

    }

    /**
     * Gives the day of year on which the date's month starts: any March date in a non-leap year
     * gives 60 (31 + 28 + 1). The shared calendar is left on the first of the month, which later
     * helpers overwrite.
     */
    public static int getFirstDayOfMonth(Date date) {
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.DATE, 1);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
    
    public static int getDayOfYear(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * getActualMaximum accounts for leap years: 29 for a leap February here, and 366 in
     * getDaysInYear for a leap year.
     */
    public static int getDaysInMonth(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    
    public static int getDaysInYear(Date date) {
        Calendar calendar = getCalendar(date);
        return calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * The cleared calendar only carries the weekday: setting DAY_OF_WEEK resolves to a date with
     * that weekday, and the locale's dddd format prints its full name. Values outside 1 to 7 are
     * rejected first.
     */
    public static String getDayOfWeekAsString(int dayofweek, String locale) {
        if (dayofweek < 1 || dayofweek > 7) {
            throw new IllegalNumRangeException(dayofweek, 1, 7);
        }
        Calendar calendar = getCalendar();
        calendar.clear();
        calendar.set(Calendar.DAY_OF_WEEK, dayofweek);
        CFLocale cflocale = CFLocaleMgr.getMgr().getCFLocale(locale);
        return cflocale.FormatDate(calendar.getTime(), "dddd");
    }
    
    /**
     * Same approach with MONTH set to the zero-based month and the locale's MMMM format for the
     * full month name.
     */
    public static String getMonthAsString(int month, String locale) {
        if (month < 1 || month > 12) {
            throw new IllegalNumRangeException(month, 1, 12);
        }
        Calendar calendar = getCalendar();
        calendar.clear();
        calendar.set(Calendar.MONTH, month - 1);
        CFLocale cflocale = CFLocaleMgr.getMgr().getCFLocale(locale);
        return cflocale.FormatDate(calendar.getTime(), "MMMM");
    }

    /**
     * Classifies a mask by the letters it contains after lower-casing and trimming: named styles
     * are datetime, date letters give date, time letters give time, and both give datetime. z and
     * x appear in both lists, so any mask with them is datetime, and quoted literal text is not
     * skipped. Examples: "hh:nn" is time, "mm/dd/yyyy" is date, and "--" gives null, as do null
     * and empty masks.
     */
    public static String getTypeFromMask(String mask) {
        String type = null;
        if (mask == null || mask.isEmpty()) {
            return type;
        }
        String lowerCaseMask = mask.toLowerCase().trim();
        if (lowerCaseMask.equals("short") || lowerCaseMask.equals("medium") || lowerCaseMask.equals("long") || lowerCaseMask.equals("full")) {
            return "datetime";
        }
        if (lowerCaseMask.contains("d") || lowerCaseMask.contains("y") || lowerCaseMask.contains("m") ||
                lowerCaseMask.contains("e") || lowerCaseMask.contains("f") || lowerCaseMask.contains("k") || lowerCaseMask.contains("w") ||
                lowerCaseMask.contains("gg") || lowerCaseMask.contains("z") || lowerCaseMask.contains("x")) {
            type = "date";
        }
        if (lowerCaseMask.contains("h") || lowerCaseMask.contains("n") || lowerCaseMask.contains("s") ||
                lowerCaseMask.contains("l") || lowerCaseMask.contains("t") || lowerCaseMask.contains("z") || lowerCaseMask.contains("x")) {
            if ("date".equals(type)) {
                type = "datetime";
            } else {
                type = "time";
            }
        }
        return type;
    }

    /**
     * A null conversion result means the mask could not be converted; the error names the mask as
     * the user supplied it.
     */
    public static void validateDateFormatMask (String convertedMask, String origMask) {
        if (convertedMask == null) {
            throw new InvalidDateFormatMaskException(origMask);
        }
    }

    /**
     * Thrown by convertDate for an unknown conversion type; the public field holds the rejected
     * text.
     */
    public static class InvalidDateConversionTypeException extends ExpressionException {
        public String type;
        InvalidDateConversionTypeException(String type) {
            this.type = type;
        }
    }

    /**
     * Carries the name of the function whose date could not be built.
     */
    public static class InvalidDateException extends ExpressionException {
        public String name;
        InvalidDateException(String name) {
            this.name = name;
        }
    }

    public static class InvalidDateFormatMaskException extends ExpressionException {
        public String mask;
        InvalidDateFormatMaskException(String mask) {
            this.mask = mask;
        }
    }

    /**
     * Carries the rejected timestamp text, the zone display name, the function name and the hour
     * wrapped in single quotes, so hour 2 is stored as '2'.
     */
    public static class InvalidDateDSTException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String time;
        public String timezone;
        public String hour;
        public String method;
        InvalidDateDSTException(int hour, String time, String timezone, String method) {
            this.time = time;
            this.timezone = timezone;
            this.method = method;
            this.hour = "'" + hour + "'";
        }
    }

}
