/*
 * Singleton table that maps retry setting keys to setters on a RetrySettingsBuilder. Timeouts and
 * delays are converted to durations, multipliers to doubles and the attempt count to an integer,
 * each with an empty validator list, so the conversion is the only check applied. The map is built
 * once when the enum constant is created and is shared through the getter.
 */
package coldfusion.cloud.gcp.consumer;

import coldfusion.cloud.gcp.config.RetrySettingsBuilder;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

public enum RetrySettingsBuilderConsumer
{
  INSTANCE;

  private final ConsumerMap<RetrySettingsBuilder> retrySettingsMap;

  private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

  private RetrySettingsBuilderConsumer()
  {
    retrySettingsMap = new ConsumerMap<>();

    // Unlike the gRPC channel consumer, no blank-string check guards these entries, so every value
    // is passed directly to its typecast call.
    retrySettingsMap.put("totalTimeout",
            new ConsumerValidator<>(((retrySettingsBuilder, value) ->
                    retrySettingsBuilder.setTotalTimeout(cast.getDurationProperty(value))), Collections.emptyList()));

    retrySettingsMap.put("initialRetryDelay",
            new ConsumerValidator<>(((retrySettingsBuilder, value) ->
                    retrySettingsBuilder.setInitialRetryDelay(cast.getDurationProperty(value))),Collections.emptyList()));
    // Multipliers can take fractional values such as 1.5, so they go through the double conversion
    // rather than the integer one.
    retrySettingsMap.put("retryDelayMultiplier",
            new ConsumerValidator<>(((retrySettingsBuilder, value) ->
                    retrySettingsBuilder.setRetryDelayMultiplier(cast.getDoubleProperty(value))),Collections.emptyList()));
    retrySettingsMap.put("maxRetryDelay",
            new ConsumerValidator<>(((retrySettingsBuilder, value) ->
                    retrySettingsBuilder.setMaxRetryDelay(cast.getDurationProperty(value))),Collections.emptyList()));
    // The attempt limit is the only retry entry converted to an integer.
    retrySettingsMap.put("maxAttempts",
            new ConsumerValidator<>(((retrySettingsBuilder, value) ->
                    retrySettingsBuilder.setMaxAttempts(cast.getIntegerProperty(value))),Collections.emptyList()));
    retrySettingsMap.put("initialRpcTimeout",
            new ConsumerValidator<>(((retrySettingsBuilder, value) ->
                    retrySettingsBuilder.setInitialRpcTimeout(cast.getDurationProperty(value))),Collections.emptyList()));
    retrySettingsMap.put("rpcTimeoutMultiplier",
            new ConsumerValidator<>(((retrySettingsBuilder, value) ->
                    retrySettingsBuilder.setRpcTimeoutMultiplier(cast.getDoubleProperty(value))),Collections.emptyList()));
    retrySettingsMap.put("maxRpcTimeout",
            new ConsumerValidator<>(((retrySettingsBuilder, value) ->
                    retrySettingsBuilder.setMaxRpcTimeout(cast.getDurationProperty(value))),Collections.emptyList()));
  }

  public ConsumerMap<RetrySettingsBuilder> getRetrySettingsMap()
  {
    return retrySettingsMap;
  }
}
