package coldfusion.runtime;

/** A month, or a day past the end of its month, that makes no date. */
public class MonthInvalidArgumentException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public int month;
	public int day;
	public int year;

	public MonthInvalidArgumentException(int month, int day, int year) {
		this.month = month;
		this.day = day;
		this.year = year;
	}
}
