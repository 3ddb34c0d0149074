/*
 * Singleton table that maps gRPC channel setting keys to setters on a GrpcChannelProvider, each
 * paired with an empty validator list. The size and duration entries first render the value as a
 * string and skip it when it is blank after trimming, so an empty field leaves the setting null
 * instead of reaching the integer or duration conversion.
 */
package coldfusion.cloud.gcp.consumer;

import coldfusion.cloud.gcp.config.ChannelProviderType;
import coldfusion.cloud.gcp.config.GrpcChannelProvider;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

public enum  GrpcChannelProviderConsumer
{
  INSTANCE;

  private final ConsumerMap<GrpcChannelProvider> grpcChannelProviderConsumerMap;

  private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

  private GrpcChannelProviderConsumer()
  {
    grpcChannelProviderConsumerMap = new ConsumerMap<>();

    // Whatever value arrives, the type is forced to GRPC, the same tag the GrpcChannelProvider
    // constructor already sets.
    grpcChannelProviderConsumerMap.put("type",
            new ConsumerValidator<>(((grpcChannelProvider, value) ->
                    grpcChannelProvider.setType(ChannelProviderType.GRPC)),
                    Collections.emptyList()));
    grpcChannelProviderConsumerMap.put("maxInboundMessageSize",
            new ConsumerValidator<>(((grpcChannelProvider, value) ->
            {
                    // For example, a value of "  " trims to length 0 and the setter is skipped,
                    // while "1024" passes the check and the original value is converted to an
                    // integer.
                    String trimmed = cast.getStringProperty(value).trim();
                    if (trimmed.length()!=0)
                    {
                        grpcChannelProvider.setMaxInboundMessageSize(cast.getIntegerProperty(value));
                    }
            }),
                    Collections.emptyList()));
    // Unlike the size and duration keys, this one has no blank check, so any value goes straight
    // to the boolean conversion.
    grpcChannelProviderConsumerMap.put("keepAliveWithoutCalls",
            new ConsumerValidator<>(((grpcChannelProvider, value) ->
                    grpcChannelProvider.setKeepAliveWithoutCalls(cast.getBooleanProperty(value))),
                    Collections.emptyList()));
    grpcChannelProviderConsumerMap.put("keepAliveTimeout",
            new ConsumerValidator<>(((grpcChannelProvider, value) ->
            {
                String trimmed = cast.getStringProperty(value).trim();
                if (trimmed.length()!=0)
                {
                grpcChannelProvider.setKeepAliveTimeout(cast.getDurationProperty(value));
                }
            }),
                    Collections.emptyList()));
    grpcChannelProviderConsumerMap.put("keepAliveTime",
            new ConsumerValidator<>(((grpcChannelProvider, value) ->
            {
                    String trimmed = cast.getStringProperty(value).trim();
                    if (trimmed.length()!=0)
                    {
                        grpcChannelProvider.setKeepAliveTime(cast.getDurationProperty(value));
                    }
            }),
                    Collections.emptyList()));
  }

  public ConsumerMap<GrpcChannelProvider> getGrpcChannelProviderConsumerMap()
  {
    return grpcChannelProviderConsumerMap;
  }
}
