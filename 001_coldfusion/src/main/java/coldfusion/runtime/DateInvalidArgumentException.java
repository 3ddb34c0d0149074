package coldfusion.runtime;

/** A day that the given month does not have. */
public class DateInvalidArgumentException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public int month;
	public int day;
	public int year;

	public DateInvalidArgumentException(int month, int day, int year) {
		this.month = month;
		this.day = day;
		this.year = year;
	}
}
