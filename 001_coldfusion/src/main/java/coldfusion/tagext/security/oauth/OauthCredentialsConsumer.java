/*
 * Maps each cfoauth attribute name to a ConsumerValidator that converts the raw value with
 * FieldTypecastUtil and writes it into an OauthCredentials, so credentials can be filled from a
 * struct of attributes instead of tag setters. The private constructor fills the map once, and
 * getInstance builds a single shared instance lazily. The providerConfig entry hands its nested
 * struct to ProviderConfigConsumer, which writes into the same credentials object.
 */
package coldfusion.tagext.security.oauth;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFStructValidator;

import java.util.Collections;
import java.util.List;

public class OauthCredentialsConsumer extends ConsumerMap<OauthCredentials>
{
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * Being volatile makes the fully built map visible to threads that read consumer outside the
     * synchronized block.
     */
    private static volatile OauthCredentialsConsumer consumer;

    private OauthCredentialsConsumer()
    {
        // An entry with an empty validator list accepts any value that cast.getStringProperty can
        // convert.
        put("clientid", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setClientId(cast.getStringProperty(value)), Collections.emptyList()));
        put("scope", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setScope(cast.getStringProperty(value)), Collections.emptyList()));
        put("state", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setState(cast.getStringProperty(value)), Collections.emptyList()));
        // Vendor and grant type names are matched ignoring case. Any exception from
        // valueOfIgnoreCase propagates from this handler as is, whereas OauthTag.setType converts
        // it.
        put("type", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setType(VendorType.valueOfIgnoreCase(cast.getStringProperty(value))), Collections.emptyList()));
        put("authendpoint", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setAuthorizationEndpoint(cast.getStringProperty(value)), Collections.emptyList()));
        put("accesstokenendpoint", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setTokenEndpoint(cast.getStringProperty(value)), Collections.emptyList()));
        put("secretkey", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setClientSecret(cast.getStringProperty(value)), Collections.emptyList()));
        put("redirecturi", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setRedirectUri(cast.getStringProperty(value)), Collections.emptyList()));
        put("urlparams", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setUrlParams(cast.getStringProperty(value)), Collections.emptyList()));
        put("apiversion", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setApiVersion(cast.getStringProperty(value)), Collections.emptyList()));
        put("granttype", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setGranttype(GrantType.valueOfIgnoreCase(cast.getStringProperty(value))), Collections.emptyList()));
        put("refreshtoken", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setRefreshToken(cast.getStringProperty(value)), Collections.emptyList()));
        // The value must pass CFStructValidator and is then cast to a string-to-string map and
        // applied through ProviderConfigConsumer. Those handlers read credentials.getType(), so
        // the vendor type must already be set on credentials when this entry runs, or apiversion
        // and tenant take no effect.
        put("providerConfig", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> ValidatorFiller.INSTANCE.fillObject(credentials, cast.getStringStringMapProperty(value), ProviderConfigConsumer.getInstance()), List.of(CFStructValidator.INSTANCE)));
        put("client_assertion", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setClientAssertion(cast.getStringProperty(value)), Collections.emptyList()));
        put("client_assertion_type", new ConsumerValidator<OauthCredentials, Object>((credentials, value) -> credentials.setClientAssertionType(cast.getStringProperty(value)), Collections.emptyList()));
    }

    public static OauthCredentialsConsumer getInstance()
    {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the second check inside the lock stops two threads that both saw null from
        // building two instances.
        if(consumer == null)
        {
            synchronized(OauthCredentialsConsumer.class)
            {
                if(consumer == null)
                {
                    consumer = new OauthCredentialsConsumer();
                }
            }
        }
        return consumer;
    }
}
