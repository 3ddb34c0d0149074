/*
 * Holds gRPC transport channel settings: maximum inbound message size, whether keep-alive runs
 * without active calls, and the keep-alive timeout and interval. Every field is a boxed type that
 * stays null until set, so null means the setting was not supplied.
 */
package coldfusion.cloud.gcp.config;

import java.time.Duration;
import java.util.Objects;

public class GrpcChannelProvider extends ChannelProviderBuilder
{
    private Integer maxInboundMessageSize;
    private Boolean keepAliveWithoutCalls;
    private Duration keepAliveTimeout;
    private Duration keepAliveTime;

    /**
     * Tags each new instance as GRPC, so the type is set even when no type key is consumed.
     */
    public GrpcChannelProvider()
    {
      setType(ChannelProviderType.GRPC);
    }

    public Integer getMaxInboundMessageSize()
    {
        return maxInboundMessageSize;
    }

    public void setMaxInboundMessageSize(Integer maxInboundMessageSize)
    {
        this.maxInboundMessageSize = maxInboundMessageSize;
    }

    /**
     * Returns the boxed value, so a caller that unboxes it must handle null when the setting was
     * never given.
     */
    public Boolean isKeepAliveWithoutCalls()
    {
        return keepAliveWithoutCalls;
    }

    public void setKeepAliveWithoutCalls(Boolean keepAliveWithoutCalls)
    {
        this.keepAliveWithoutCalls = keepAliveWithoutCalls;
    }

    public Duration getKeepAliveTimeout()
    {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(Duration keepAliveTimeout)
    {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public Duration getKeepAliveTime()
    {
        return keepAliveTime;
    }

    public void setKeepAliveTime(Duration keepAliveTime)
    {
        this.keepAliveTime = keepAliveTime;
    }

    @Override
    public boolean equals(final Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null || getClass() != obj.getClass())
      {
        return false;   
      }
      GrpcChannelProvider that = (GrpcChannelProvider)obj;
      // Two providers are equal only when the type and all four settings match, with a null
      // matching only another null.
      return
      Objects.equals(getType(), that.getType()) &&
          Objects.equals(getMaxInboundMessageSize(), that.getMaxInboundMessageSize()) &&
          Objects.equals(isKeepAliveWithoutCalls(), that.isKeepAliveWithoutCalls())&&
          Objects.equals(getKeepAliveTimeout(), that.getKeepAliveTimeout())&&
          Objects.equals(getKeepAliveTime(), that.getKeepAliveTime());
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(getType(), getMaxInboundMessageSize(), isKeepAliveWithoutCalls(), getKeepAliveTimeout(), getKeepAliveTime());
    }
}
