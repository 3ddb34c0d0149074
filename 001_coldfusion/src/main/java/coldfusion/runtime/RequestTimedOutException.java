package coldfusion.runtime;

/** The request ran past its time limit; tagName names the tag that noticed. */
public class RequestTimedOutException extends NeoException {
	private static final long serialVersionUID = 1L;
	public String tagName;

	public RequestTimedOutException(String tagName) {
		this.tagName = tagName;
	}
}
