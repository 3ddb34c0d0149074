package coldfusion.featurerouter;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.thread.CFThreadHandler;

/**
 * Admits the features of the server's edition. No licence key exists: the server is the developer edition, which
 * has every feature.
 */
public class FeatureRouter {
	private static final FeatureRouter instance = new FeatureRouter();

	private final ServerEdition edition = new ServerEdition();

	public static FeatureRouter getInstance() {
		return instance;
	}

	/** The server's edition: the developer edition (see LicenseService). */
	public ServerEdition getServerEdition() {
		return edition;
	}

	/** Throws when the edition lacks the feature that the tag (or function, when one is named) asks for. */
	public void allowFeature(int feature, String tagName, String function) {
		if (!ServiceFactory.getLicenseService().isDeveloper())
			throw new FeatureNotAllowedException(feature, function == null ? tagName : function);
	}

	public static class FeatureNotAllowedException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public int feature;
		public String name;

		public FeatureNotAllowedException(int feature, String name) {
			this.feature = feature;
			this.name = name;
		}
	}

	/** What the server's edition provides: the handler that runs cfthread bodies, ten at a time. */
	public static class ServerEdition {
		private final CFThreadHandler cfThreadHandler = new CFThreadHandler(10);

		public CFThreadHandler getCFThreadHandler() {
			return cfThreadHandler;
		}
	}
}
