/*
 * Singleton table that maps each configuration key for a fixed header provider to a setter paired
 * with its validators. The map is built once in the enum constructor and handed out by the getter,
 * so every caller applies entries from one shared instance.
 */
package coldfusion.cloud.gcp.consumer;

import coldfusion.cloud.gcp.config.FixedHeaderProvider;
import coldfusion.cloud.gcp.config.HeaderProviderType;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;

import java.util.Arrays;
import java.util.Collections;

public enum FixedHeaderProviderConsumer
{
  INSTANCE;

  private final ConsumerMap<FixedHeaderProvider> fixedHeaderProviderConsumerMap;

  private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

  private FixedHeaderProviderConsumer()
  {
    fixedHeaderProviderConsumerMap = new ConsumerMap<>();

    // The supplied value is ignored; consuming this key always tags the provider as FIXED.
    fixedHeaderProviderConsumerMap.put("type",
            new ConsumerValidator<>(((fixedHeaderProvider, value) ->
                    fixedHeaderProvider.setType(HeaderProviderType.FIXED)),
                    Collections.emptyList()));
    // The headers value is paired with the not-null and CF struct validators and is converted to a
    // string-to-string map.
    fixedHeaderProviderConsumerMap.put("headers",
            new ConsumerValidator<>(((fixedHeaderProvider, value) ->
                    fixedHeaderProvider.setHeaders(cast.getStringStringMapProperty(value))),
                    Arrays.asList(new Validator[]{NotNullValidator.INSTANCE, CFStructValidator.INSTANCE})));
  }

  public ConsumerMap<FixedHeaderProvider> getFixedHeaderProviderConsumerMap()
  {
    return fixedHeaderProviderConsumerMap;
  }
}
