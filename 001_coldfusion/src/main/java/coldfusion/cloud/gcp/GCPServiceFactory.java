/*
 * Resolves a cloud service name to its GCP producer, fetching the PubSub, Storage or Firestore
 * producer from ServiceFactory on first request and caching it in the inherited
 * serviceProducerMap.
 */
package coldfusion.cloud.gcp;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.VendorServiceFactory;
import coldfusion.server.ServiceFactory;

import java.util.Optional;

public class GCPServiceFactory extends VendorServiceFactory
{
  @Override
  public Optional<CloudServiceProducer> getCloudServiceProducer(CloudServiceName serviceName)
  {
    CloudServiceProducer producer = serviceProducerMap.get(serviceName);
    if(producer==null)
    {
      if (CloudServiceName.PUBSUB.equals(serviceName))
      {
        producer = ServiceFactory.getPubSubService(true).getPubSubProducer();
      }
      else if (CloudServiceName.STORAGE.equals(serviceName))
      {
        producer = ServiceFactory.getStorageService(true).getStorageProducer();
      }
      if (CloudServiceName.FIRESTORE.equals(serviceName))
      {
        producer = ServiceFactory.getFirestoreService(true).getFirestoreProducer();
      }
      // Any other name leaves producer null, which is stored and makes the method return an empty
      // Optional.
      serviceProducerMap.put(serviceName, producer);
    }
    return Optional.ofNullable(producer);
  }

}
