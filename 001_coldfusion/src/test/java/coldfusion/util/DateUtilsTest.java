/*
 * Each test runs the date library inside a request context whose zone is installed before the test
 * and removed after it. Results are checked as rendered {ts '...'} strings, as plain numbers or by
 * the exception class thrown. Local dates render and report their parts in the request zone. Dates
 * the library marks as UTC report and render UTC time, so the same evening can read as the next
 * day.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.DateInvalidArgumentException;
import coldfusion.runtime.IllegalDateArgumentException;
import coldfusion.runtime.IllegalDateFormatException;
import coldfusion.runtime.MonthInvalidArgumentException;
import coldfusion.runtime.UTCOleDateTime;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleDateFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The date library as the language's date functions call it, in a request whose time zone is New York. */
class DateUtilsTest {
	private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

	@BeforeEach
	void request() {
		FusionContext context = new FusionContext();
		// Library calls below read local parts in this zone (20:15 gives hour 20), so the context
		// is made current before each test.
		context.setTimezone(NEW_YORK);
		FusionContext.setCurrent(context);
	}

	@AfterEach
	void done() {
		FusionContext.setCurrent(null);
	}

	/**
	 * Renders as {ts 'yyyy-mm-dd HH:mm:ss'} without milliseconds, so comparisons through it ignore
	 * the millisecond part.
	 */
	private static String ts(Date d) {
		return coldfusion.runtime.Cast._String(d);
	}

	@Test
	void addsMonthsAcrossYearEndAndSkipsWeekends() {
		Date d = DateUtils.createDateTime(2023, 12, 15, 9, 30, 0);
		assertEquals("{ts '2024-01-15 09:30:00'}", ts(DateUtils.addDate("m", 1, d)));
		// The amount may be given as a string; a quarter is three months, so 2023-12-15 becomes
		// 2024-03-15.
		assertEquals("{ts '2024-03-15 09:30:00'}", ts(DateUtils.addDate("q", "1", d)));
		// Wednesday plus three working days is the next Monday
		assertEquals("{ts '2024-01-15 00:00:00'}", ts(DateUtils.addDate("w", 3, DateUtils.createDate(2024, 1, 10))));
		assertTrue(DateUtils.addDate("d", 1, DateUtils.convertDate("local2utc", d)) instanceof UTCOleDateTime);
	}

	@Test
	void diffsInDaysAndWeeksAcrossDaylightSaving() {
		Date start = DateUtils.createDate(2024, 3, 1);
		Date end = DateUtils.createDate(2024, 3, 22);
		assertEquals(21, DateUtils.getDateDiff("d", start, end));
		assertEquals(3, DateUtils.getDateDiff("ww", start, end));
		assertEquals(-21, DateUtils.getDateDiff("d", end, start));
		// Twenty-one days would be 504 hours, but New York's spring change to daylight time falls
		// inside the span and removes one hour: 503.
		assertEquals(503, DateUtils.getDateDiff("h", start, end));
		// Both ends are Fridays, so the 21 days hold three weeks of five working days: 15.
		assertEquals(15, DateUtils.getDateDiff("w", start, end));
		assertEquals(0, DateUtils.compareDate(start, DateUtils.createDateTime(2024, 3, 1, 23, 0, 0), "d"));
	}

	@Test
	void readsPartsInTheRequestZoneOrInUtcWhenMarked() {
		Date d = DateUtils.createDateTime(2024, 7, 4, 20, 15, 0);
		assertEquals(20, DateUtils.getHour(d));
		assertEquals(3, DateUtils.getDatePart("q", d));
		// In July New York is UTC-4, so 20:15 on the 4th is 00:15 on the 5th in UTC, and the
		// UTC-marked date reports hour 0 and day 5.
		assertEquals(0, DateUtils.getHour(DateUtils.convertDate("local2utc", d)));
		assertEquals(5, DateUtils.getDayOfMonth(DateUtils.convertDate("local2utc", d)));
	}

	@Test
	void parsesStandardAndMailDates() {
		Date d = DateUtils.parseDateTime("January 5, 2024 10:15 AM");
		assertEquals("{ts '2024-01-05 10:15:00'}", ts(d));
		assertEquals(d, DateUtils.parseDateTime("{ts '2024-01-05 10:15:00'}"));
		assertEquals(d, DateUtils.parseDateTime("1/5/2024 10:15"));
		// The whole part counts days and the fraction is the share of the day that has passed, so
		// 12:00 adds .5.
		assertEquals(45296.5, DateUtils.getNumericDate("2024-01-05 12:00"), 1e-9);
		assertFalse(DateUtils.isDate("January 32, 2024"));
		// The POP form reads a mail header date with its own offset and marks the result UTC:
		// 10:15 at +0100 is 09:15 UTC.
		Date mail = DateUtils.parseDateTime("Fri, 5 Jan 2024 10:15:00 +0100 (CET)", "POP");
		assertTrue(mail instanceof UTCOleDateTime);
		assertEquals("{ts '2024-01-05 09:15:00'}", ts(mail));
		assertThrows(IllegalDateArgumentException.class, () -> DateUtils.parseDateTime("not a mail date", "POP"));
		assertThrows(IllegalDateArgumentException.class, () -> DateUtils.parseDateTime("someday"));
	}

	@Test
	void formatsWithMasksInTwoLocales() {
		Date d = DateUtils.parseDateTime("January 5, 2024 22:15");
		CFLocale us = CFLocaleMgr.getMgr().getCFLocale("en_US");
		CFLocale de = CFLocaleMgr.getMgr().getCFLocale("de_DE");
		assertEquals("Friday, 5 January 2024", DateUtils.formatDate(d, us, "dddd, d mmmm yyyy"));
		assertEquals("Freitag, 5 Januar 2024", DateUtils.formatDate(d, de, "dddd, d mmmm yyyy"));
		// Day 1 is Sunday, so 6 is Friday, the weekday of 2024-01-05.
		assertEquals("Freitag", DateUtils.getDayOfWeekAsString(6, "de_DE"));
		assertEquals("10:15 P", DateUtils.formatTime(d, "h:mm t", us));
		// In this mask mm is the month, nn the minutes and HH the 24-hour hour; a null zone keeps
		// the request zone.
		assertEquals("2024.01.05 22:15", DateUtils.formatDateTime(d, "yyyy.mm.dd HH:nn", us, null));
		// In January New York is UTC-5, so 22:15 there is 03:15 on the 6th in UTC, written in ISO
		// form with Z.
		assertEquals("2024-01-06T03:15:00Z", DateUtils.formatDateTime(d, "iso", us, "UTC"));
		assertEquals(d, DateUtils.parseDateTime("05.01.2024, 22:15", Locale.GERMANY));
	}

	@Test
	void refusesImpossibleDatesBadMasksZonesAndParts() {
		assertThrows(MonthInvalidArgumentException.class, () -> DateUtils.createDate(2024, 2, 30));
		assertThrows(DateInvalidArgumentException.class, () -> DateUtils.createDate(2024, 2, 0));
		assertThrows(IllegalDateFormatException.class, () -> DateUtils.parseDateTime("2024", "XXXX"));
		assertThrows(CFLocaleDateFormatException.class,
				() -> DateUtils.formatDate("no date", CFLocaleMgr.getMgr().getCFLocale("en_US"), "yyyy"));
		assertThrows(CFLocaleBase.InvalidTimezoneException.class,
				() -> DateUtils.formatDateTime(new Date(), "short", CFLocaleMgr.getMgr().getDefaultCFLocale(), "Mars/Base"));
		assertThrows(CFLocaleBase.InvalidTimezoneException.class, () -> DateUtils.getTimeZoneInfo("Mars/Base", Locale.US));
		assertThrows(IllegalDateArgumentException.class, () -> DateUtils.getDatePart("qq", new Date()));
		assertThrows(IllegalDateArgumentException.class, () -> DateUtils.getDateDiff("x", new Date(0), new Date()));
	}

	@Test
	void setsTheMillisecondField() {
		Date d = DateUtils.createDateTime(2024, 1, 5, 10, 15, 0, 500);
		assertEquals(100, DateUtils.getMillisecond(DateUtils.setMillisecond(d, 100)));
		// The 500 ms are cut off, not rounded up to 10:15:01.
		assertEquals("{ts '2024-01-05 10:15:00'}", ts(d));
	}

	@Test
	void reportsZoneOffsets() {
		Map<?, ?> info = DateUtils.getTimeZoneInfo("asia/kolkata", Locale.US);
		assertEquals("Asia/Kolkata", info.get("timezone"));
		// Kolkata is UTC+5:30, 19800 seconds east, which is reported with the opposite sign; the
		// minute part alone is -30.
		assertEquals(-19800, info.get("utcTotalOffset"));
		assertEquals(-30, info.get("utcMinuteOffset"));
		assertNull(DateUtils.isValidTimeZone("Mars/Base"));
	}
}
