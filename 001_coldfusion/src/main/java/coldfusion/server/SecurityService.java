package coldfusion.server;

/** Security settings; the setting coldfusion.admin.allowedips is the comma list of addresses admitted to the administrator (empty admits all). */
public class SecurityService {
	public String getAllowedAdminIPList() {
		return System.getProperty("coldfusion.admin.allowedips", "");
	}

	private static final java.util.regex.Pattern SCRIPT_TAGS = java.util.regex.Pattern
			.compile("<(\\s*)(object|embed|script|applet|meta|iframe)", java.util.regex.Pattern.CASE_INSENSITIVE);

	/** The text with the tags that can run script (object, embed, script, applet, meta, iframe) made into InvalidTag. */
	public String crossSiteProtectString(String s) {
		return SCRIPT_TAGS.matcher(s).replaceAll("<$1InvalidTag");
	}
}
