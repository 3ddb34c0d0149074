package coldfusion.server;

import coldfusion.runtime.NeoException;

/** A service failed to start or stop. */
public class ServiceException extends NeoException {
	private static final long serialVersionUID = 1L;

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
