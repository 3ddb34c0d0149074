/*
 * Base for channel provider settings, tagged with a GRPC or HTTP type.
 */
package coldfusion.cloud.gcp.config;

public abstract class ChannelProviderBuilder extends TypeInterface<ChannelProviderType>
{
}
