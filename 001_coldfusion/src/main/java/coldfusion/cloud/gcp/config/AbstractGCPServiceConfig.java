/*
 * Base configuration for GCP services that adds retry settings, a channel provider and a header
 * map to the common cloud config fields. Setters store the given objects directly, and equals and
 * hashCode cover these three fields plus the parent's state.
 */
package coldfusion.cloud.gcp.config;

import coldfusion.cloud.config.AbstractCloudConfig;

import java.util.Map;
import java.util.Objects;

public abstract class AbstractGCPServiceConfig extends AbstractCloudConfig
{
  private RetrySettingsBuilder retrySettingsBuilder;
  private ChannelProviderBuilder channelProviderBuilder;
  private Map<String, String> headers;

  public RetrySettingsBuilder getRetrySettings()
  {
    return retrySettingsBuilder;
  }

  public void setRetrySettings(RetrySettingsBuilder retrySettingsBuilder)
  {
    this.retrySettingsBuilder = retrySettingsBuilder;
  }

  public ChannelProviderBuilder getChannelProvider()
  {
    return channelProviderBuilder;
  }

  public void setChannelProvider(ChannelProviderBuilder channelProviderBuilder)
  {
    this.channelProviderBuilder = channelProviderBuilder;
  }

  public Map<String, String> getHeaders()
  {
    return headers;
  }

  public void setHeaders(Map<String, String> headers)
  {
    this.headers = headers;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Comparing exact runtime classes keeps configs of two different GCP service subclasses
    // unequal even when every field matches.
    if (obj == null || getClass() != obj.getClass())
    {
      return false;
    }
    AbstractGCPServiceConfig that = (AbstractGCPServiceConfig)obj;
    return super.equals(obj) &&
        Objects.equals(getRetrySettings(), that.getRetrySettings()) && Objects.equals(getHeaders(), that.getHeaders()) &&
        Objects.equals(getChannelProvider(), that.getChannelProvider());
  }

  @Override
  public int hashCode()
  {
    // Hashes the same fields that equals compares, so equal configs produce equal hash codes.
    return Objects.hash(super.hashCode(),getRetrySettings(), getHeaders(), getChannelProvider());
  }
}
