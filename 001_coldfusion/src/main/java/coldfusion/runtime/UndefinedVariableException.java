package coldfusion.runtime;

/** A variable that a page reads is not defined. */
public class UndefinedVariableException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public String name;

	public UndefinedVariableException(String name) {
		this.name = name;
	}
}
