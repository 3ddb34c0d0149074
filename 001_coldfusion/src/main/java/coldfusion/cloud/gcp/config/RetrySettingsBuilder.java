/*
 * Holds the retry and RPC-timeout options of a GCP service config as eight settable fields,
 * compared by value. Each setter stores its argument as given, with no check, so passing null
 * returns an option to unset. equals and hashCode read all eight fields, so builders with the same
 * options act as one key in a hash map or set.
 */
package coldfusion.cloud.gcp.config;

import java.time.Duration;
import java.util.Objects;

/**
 * Retry options of a GCP service config. Every field is a wrapper type, so null means the option
 * was not set. Two builders with the same options are equal.
 */
public class RetrySettingsBuilder
{
    private Duration totalTimeout;
    private Duration initialRetryDelay;
    /**
     * Multipliers are Double, not double, so an unset multiplier stays null and is kept apart from
     * an explicit 0.0 by equals and hashCode.
     */
    private Double retryDelayMultiplier;
    private Duration maxRetryDelay;
    /**
     * Integer for the same reason: null and 0 are different settings here.
     */
    private Integer maxAttempts;
    private Duration initialRpcTimeout;
    private Double rpcTimeoutMultiplier;
    private Duration maxRpcTimeout;

    public void setTotalTimeout(Duration totalTimeout)
    {
        this.totalTimeout = totalTimeout;
    }

    public void setInitialRetryDelay(Duration initialRetryDelay)
    {
        this.initialRetryDelay = initialRetryDelay;
    }

    public void setRetryDelayMultiplier(Double retryDelayMultiplier)
    {
        this.retryDelayMultiplier = retryDelayMultiplier;
    }

    public void setMaxRetryDelay(Duration maxRetryDelay)
    {
        this.maxRetryDelay = maxRetryDelay;
    }

    public void setMaxAttempts(Integer maxAttempts)
    {
        this.maxAttempts = maxAttempts;
    }

    public void setInitialRpcTimeout(Duration initialRpcTimeout)
    {
        this.initialRpcTimeout = initialRpcTimeout;
    }

    public void setRpcTimeoutMultiplier(Double rpcTimeoutMultiplier)
    {
        this.rpcTimeoutMultiplier = rpcTimeoutMultiplier;
    }

    public void setMaxRpcTimeout(Duration maxRpcTimeout)
    {
        this.maxRpcTimeout = maxRpcTimeout;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      // getClass rather than instanceof, so a subclass instance never equals a plain
      // RetrySettingsBuilder, even with the same options.
      if (obj == null || getClass() != obj.getClass())
      {
        return false;
      }
      RetrySettingsBuilder that = (RetrySettingsBuilder)obj;
      // Objects.equals counts two nulls as equal, so options left unset on both sides match.
      return Objects.equals(totalTimeout, that.totalTimeout) &&
          Objects.equals(initialRetryDelay, that.initialRetryDelay) &&
          Objects.equals(retryDelayMultiplier, that.retryDelayMultiplier) &&
          Objects.equals(maxRetryDelay, that.maxRetryDelay) &&
          Objects.equals(maxAttempts, that.maxAttempts) &&
          Objects.equals(initialRpcTimeout, that.initialRpcTimeout) &&
          Objects.equals(rpcTimeoutMultiplier, that.rpcTimeoutMultiplier) &&
          Objects.equals(maxRpcTimeout, that.maxRpcTimeout);
    }

    @Override
    public int hashCode()
    {
      // The fields here must stay the same set that equals compares, so that equal builders keep
      // equal hash codes.
      return Objects.hash(totalTimeout, initialRetryDelay, retryDelayMultiplier, maxRetryDelay, maxAttempts,
          initialRpcTimeout, rpcTimeoutMultiplier, maxRpcTimeout);
    }
}
