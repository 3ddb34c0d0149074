package coldfusion.server;

/** Security settings; the setting coldfusion.admin.allowedips is the comma list of addresses admitted to the administrator (empty admits all). */
public class SecurityService {
	public String getAllowedAdminIPList() {
		return System.getProperty("coldfusion.admin.allowedips", "");
	}
}
