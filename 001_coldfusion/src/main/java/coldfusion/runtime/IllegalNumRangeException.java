package coldfusion.runtime;

/** A number outside the range a function accepts. */
public class IllegalNumRangeException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public int value;
	public int min;
	public int max;

	public IllegalNumRangeException(int value, int min, int max) {
		this.value = value;
		this.min = min;
		this.max = max;
	}
}
