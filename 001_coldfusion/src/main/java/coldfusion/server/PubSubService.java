package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;

/**
 * Stand-in for the server's Pub/Sub service of the GCP vendor: no cloud is reachable and no cloud client
 * library is used, so its one producer makes no clients.
 */
public class PubSubService {
	private final CloudServiceProducer producer = new CloudServiceProducer() {
	};

	public CloudServiceProducer getPubSubProducer() {
		return producer;
	}
}
