package coldfusion.tagext.html.form;

import coldfusion.runtime.ApplicationException;

/** A grid without a query declares no column. */
public class GridNoColumnException extends ApplicationException {
	private static final long serialVersionUID = 1L;
}
