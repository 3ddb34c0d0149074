package coldfusion.runtime.xml;

import coldfusion.runtime.ApplicationException;

/** Text that is not in the XML form of the language's values. */
public class SerializationException extends ApplicationException {
	private static final long serialVersionUID = 1L;
	public String xml;

	public SerializationException(String xml, Throwable cause) {
		super(cause);
		this.xml = xml;
	}
}
