package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;

/**
 * The location tag; here only its error for a redirect that cannot be set.
 */
public class LocationTag {

	/** The response can no longer take a redirect, as it is already committed. */
	public static class InvalidLocationException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public boolean addtoken;

		public InvalidLocationException(boolean addtoken) {
			this.addtoken = addtoken;
		}
	}
}
