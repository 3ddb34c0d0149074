/*
 * Applies the keys of a providerConfig struct to OauthCredentials, each as a non-empty string.
 * apiversion is allowed only for the facebook vendor and tenant only for microsoft. Like
 * OauthCredentialsConsumer, which calls it, it is a lazily created shared singleton.
 */
package coldfusion.tagext.security.oauth;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.tagext.security.OauthTag;

import java.util.List;
import java.util.Optional;

public class ProviderConfigConsumer extends ConsumerMap<OauthCredentials>
{
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile ProviderConfigConsumer consumer;

    private ProviderConfigConsumer()
    {
        // If no vendor type is set, the value is silently ignored. If the vendor's toString is not
        // facebook, NotSupportedAttributeException is thrown: type microsoft with apiversion
        // fails, while type facebook stores the value.
        put("apiversion", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> Optional.ofNullable(credentials.getType()).map(vendorType -> vendorType.toString()
                .equals("facebook")).ifPresent(isFacebook -> {
            if(!isFacebook)
            {
                throw new OauthTag.NotSupportedAttributeException("providerConfig.apiversion");
            }
            credentials.setApiVersion(cast.getStringProperty(value));
        }), List.of(NonEmptyStringValidator.INSTANCE)));
        // Follows the apiversion rule but is keyed on the microsoft vendor, and stores the value
        // as the tenant.
        put("tenant", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> Optional.ofNullable(credentials.getType()).map(vendorType -> vendorType.toString()
                .equals("microsoft")).ifPresent(isMicrosoft -> {
            if(!isMicrosoft)
            {
                throw new OauthTag.NotSupportedAttributeException("providerConfig.tenant");
            }
            credentials.setTenant(cast.getStringProperty(value));
        }), List.of(NonEmptyStringValidator.INSTANCE)));
    }

    public static ProviderConfigConsumer getInstance()
    {
        if(consumer == null)
        {
            synchronized(ProviderConfigConsumer.class)
            {
                if(consumer == null)
                {
                    consumer = new ProviderConfigConsumer();
                }
            }
        }
        return consumer;
    }
}
