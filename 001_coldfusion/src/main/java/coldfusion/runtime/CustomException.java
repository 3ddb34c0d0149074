package coldfusion.runtime;

/** An error of a type the page names itself, as cfthrow raises it. */
public class CustomException extends NeoException {
	private static final long serialVersionUID = 1L;
	public String type;
	public String detail;
	public String errorCode;
	public String extendedInfo;

	public CustomException(String type, String message, String detail, String errorCode, String extendedInfo) {
		super(message, null);
		this.type = type;
		this.detail = detail;
		this.errorCode = errorCode;
		this.extendedInfo = extendedInfo;
	}

	public String getType() {
		return type;
	}

	public String getDetail() {
		return detail;
	}
}
