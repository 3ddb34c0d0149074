package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;

/**
 * Stand-in for the server's storage service of the GCP vendor: no cloud is reachable and no cloud client
 * library is used, so its one producer makes no clients.
 */
public class StorageService {
	private final CloudServiceProducer producer = new CloudServiceProducer() {
	};

	public CloudServiceProducer getStorageProducer() {
		return producer;
	}
}
