package coldfusion.server;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/** The mail spool: of it the date library uses the reading of mail (RFC 822 style) dates. */
public class MailSpoolService {

	/**
	 * Reads a mail date such as "Fri, 5 Jan 2024 10:15:00 +0000" (weekday and seconds optional, "GMT" or a
	 * numeric offset, a trailing comment such as "(UTC)" ignored); null when it is none.
	 */
	public Date getMailDateFormat(String date) {
		try {
			String value = date.replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim().replaceAll("\\s+", " ");
			return Date.from(ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
