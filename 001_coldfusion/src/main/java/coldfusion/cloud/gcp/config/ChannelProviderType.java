/*
 * Transport kinds that a channel provider setting can be tagged with.
 */
package coldfusion.cloud.gcp.config;

public enum ChannelProviderType {
  GRPC, HTTP
}
