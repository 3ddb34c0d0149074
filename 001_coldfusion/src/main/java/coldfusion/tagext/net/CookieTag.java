package coldfusion.tagext.net;

/** The cookie tag's settings. */
public class CookieTag {
	/** The age, in seconds, of a cookie that does not expire: thirty years. */
	public static final int Max_Cookie_Age = 30 * 365 * 24 * 60 * 60;
}
