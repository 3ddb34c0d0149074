package coldfusion.cloud;

/**
 * Makes the clients of one cloud service. No cloud is reachable from this server and no cloud
 * client library is on its class path, so a producer here makes none yet.
 */
public interface CloudServiceProducer
{
}
