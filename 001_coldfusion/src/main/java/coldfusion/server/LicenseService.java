package coldfusion.server;

/** The licence service. No licence key exists: the server is the unlicensed developer edition. */
public class LicenseService {
	public boolean isDeveloper() {
		return true;
	}
}
