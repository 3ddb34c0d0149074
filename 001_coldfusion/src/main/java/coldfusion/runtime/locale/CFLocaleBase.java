package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

import java.util.Locale;

/** Base of a locale of the language: the Java locale it stands for and the errors of its conversions. */
public abstract class CFLocaleBase {
	protected final Locale locale;

	protected CFLocaleBase(Locale locale) {
		this.locale = locale;
	}

	public Locale GetJavaLocaleObj() {
		return locale;
	}

	/** A string that is no date-time in this locale. */
	public static class InvalidDateTimeException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String value;
		public String locale;

		public InvalidDateTimeException(String value, Locale locale) {
			this.value = value;
			this.locale = locale.toString();
		}
	}

	/** A time zone id that names no zone. */
	public static class InvalidTimezoneException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String timezone;

		public InvalidTimezoneException(String timezone) {
			this.timezone = timezone;
		}
	}
}
