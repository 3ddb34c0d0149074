package coldfusion.cloud;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Hands out the producers of one cloud vendor's services. The cache accepts null values, which
 * stand for names the vendor does not serve.
 */
public abstract class VendorServiceFactory
{
  protected Map<CloudServiceName, CloudServiceProducer> serviceProducerMap = Collections.synchronizedMap(new HashMap<>());

  public abstract Optional<CloudServiceProducer> getCloudServiceProducer(CloudServiceName serviceName);
}
