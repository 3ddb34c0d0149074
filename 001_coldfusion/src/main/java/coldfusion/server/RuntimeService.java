package coldfusion.server;

/** Settings of the running server. */
public interface RuntimeService {
	/** The directory the server keeps its temporary copies and caches in. */
	String getTempCacheDirectory();

	/** The install root. */
	String getRootDir();

	/** Whether templates are trusted not to change: cached components are then not checked against their files. */
	boolean isTrustedCache();

	/** Whether the REST discovery listing (_api_listing) is served. */
	boolean isAllowRestDiscovery();
}
