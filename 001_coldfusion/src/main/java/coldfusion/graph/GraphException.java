package coldfusion.graph;

import coldfusion.runtime.ApplicationException;

/** Base of the chart errors. */
public class GraphException extends ApplicationException {
	private static final long serialVersionUID = 1L;
}
