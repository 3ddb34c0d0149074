package coldfusion.runtime;

/**
 * Ends the processing of the current page as a normal end: the status and headers already set on
 * the response stay.
 */
public class AbortException extends NeoException {
	private static final long serialVersionUID = 1L;
}
