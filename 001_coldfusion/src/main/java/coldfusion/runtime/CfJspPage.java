package coldfusion.runtime;

/** Base of the pages the template runner executes. */
public abstract class CfJspPage {

	/** A number, or a string that reads as a decimal number. */
	public static boolean internalIsNumeric(Object value) {
		return CFPage.IsNumeric(value);
	}
}
