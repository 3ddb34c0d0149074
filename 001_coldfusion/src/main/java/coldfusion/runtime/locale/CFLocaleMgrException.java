package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A locale name that names no locale the server has. */
public class CFLocaleMgrException extends ExpressionException {
	private static final long serialVersionUID = 1L;
	public String locale;

	public CFLocaleMgrException(String locale) {
		this.locale = locale;
	}
}
