package coldfusion.runtime;

/** Which client's variables of which application a client scope holds. */
public class ClientScopeKey {
	public String mApplicationName;
	public String mCFID;
	public String mCFToken;

	public ClientScopeKey(String applicationName, String cfid, String cftoken) {
		mApplicationName = applicationName;
		mCFID = cfid;
		mCFToken = cftoken;
	}
}
