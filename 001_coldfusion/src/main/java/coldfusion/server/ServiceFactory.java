package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

/** Hands out the server's services. */
public class ServiceFactory {
	private static final RuntimeService runtimeService = new RuntimeServiceImpl();
	private static final MailSpoolService mailSpoolService = new MailSpoolService();
	private static PubSubService pubSubService;
	private static StorageService storageService;
	private static FirestoreService firestoreService;
	private static final DebuggingService debuggingService = new DebuggingService();

	private ServiceFactory() {
	}

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public static MailSpoolService getMailSpoolService() {
		return mailSpoolService;
	}

	/** The Pub/Sub service; made on first call when create is true, else null until then. */
	public static synchronized PubSubService getPubSubService(boolean create) {
		if (pubSubService == null && create)
			pubSubService = new PubSubService();
		return pubSubService;
	}

	/** The storage service; made on first call when create is true, else null until then. */
	public static synchronized StorageService getStorageService(boolean create) {
		if (storageService == null && create)
			storageService = new StorageService();
		return storageService;
	}

	/** The Firestore service; made on first call when create is true, else null until then. */
	public static synchronized FirestoreService getFirestoreService(boolean create) {
		if (firestoreService == null && create)
			firestoreService = new FirestoreService();
		return firestoreService;
	}

	public static DebuggingService getDebuggingService() {
		return debuggingService;
	}
}
