/*
 * Holds the settings of one cfoauth call as plain fields, which the grant classes read through the
 * getters. Setting the type or the providerConfig both run applyProviderConfig, which feeds the
 * struct's keys through ValidatorFiller into this object, so whichever of the two is set last
 * still sees the other. release puts every field back to its start value so one instance can serve
 * the next call.
 */
package coldfusion.tagext.security.oauth;

import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

/**
 * What one cfoauth call knows about the client and the provider, filled by the tag's attribute
 * setters or by OauthCredentialsConsumer. The grant type defaults to the authorization code flow;
 * no vendor type means a provider given by its endpoints.
 */
public class OauthCredentials
{
    private String clientId;
    private String clientSecret;
    private String scope;
    private String state;
    private VendorType type;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String redirectUri;
    private String urlParams;
    private String apiVersion;
    /**
     * The only field whose start value is not null; release sets it back to this same value rather
     * than clearing it.
     */
    private GrantType granttype = GrantType.AUTHORIZATION_CODE;
    private String refreshToken;
    private String tenant;
    private String clientAssertion;
    private String clientAssertionType;
    /**
     * Kept so that applyProviderConfig can run again when the type is set later; null means there
     * is nothing to apply.
     */
    private Struct providerConfig;

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }

    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }

    public VendorType getType() { return type; }

    /**
     * A providerConfig given before the type is checked again against it.
     */
    public void setType(VendorType type)
    {
        this.type = type;
        // Runs after the field is assigned, so the filling reads this object with the new type
        // already in place.
        applyProviderConfig();
    }

    public String getAuthorizationEndpoint() { return authorizationEndpoint; }
    public void setAuthorizationEndpoint(String authorizationEndpoint) { this.authorizationEndpoint = authorizationEndpoint; }

    public String getTokenEndpoint() { return tokenEndpoint; }
    public void setTokenEndpoint(String tokenEndpoint) { this.tokenEndpoint = tokenEndpoint; }

    public String getRedirectUri() { return redirectUri; }
    public void setRedirectUri(String redirectUri) { this.redirectUri = redirectUri; }

    public String getUrlParams() { return urlParams; }
    public void setUrlParams(String urlParams) { this.urlParams = urlParams; }

    public String getApiVersion() { return apiVersion; }
    public void setApiVersion(String apiVersion) { this.apiVersion = apiVersion; }

    public GrantType getGranttype() { return granttype; }
    public void setGranttype(GrantType granttype) { this.granttype = granttype; }

    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }

    public String getTenant() { return tenant; }
    public void setTenant(String tenant) { this.tenant = tenant; }

    public String getClientAssertion() { return clientAssertion; }
    public void setClientAssertion(String clientAssertion) { this.clientAssertion = clientAssertion; }

    public String getClientAssertionType() { return clientAssertionType; }
    public void setClientAssertionType(String clientAssertionType) { this.clientAssertionType = clientAssertionType; }

    /**
     * The struct's keys go through ProviderConfigConsumer, as the struct form of the tag does.
     */
    public void setProviderConfig(Struct providerConfig)
    {
        this.providerConfig = providerConfig;
        // Each new struct is applied at once; a null struct still replaces the stored one but
        // fills nothing.
        applyProviderConfig();
    }

    private void applyProviderConfig()
    {
        // Null before any providerConfig is given and after release, so a setType call at those
        // times changes only the type.
        if(providerConfig != null)
        {
            // FieldTypecastUtil first turns the struct into a string-to-string map;
            // ValidatorFiller then fills this object from that map with the rules of
            // ProviderConfigConsumer.
            ValidatorFiller.INSTANCE.fillObject(this, FieldTypecastUtil.INSTANCE.getStringStringMapProperty(providerConfig), ProviderConfigConsumer.getInstance());
        }
    }

    /**
     * Back to the defaults, as the tag instance may be reused.
     */
    public void release()
    {
        // Chained assignment clears each string field in one statement; any field added to the
        // class must also be reset here, or its value leaks into the next call that reuses the
        // instance.
        clientId = clientSecret = scope = state = authorizationEndpoint = tokenEndpoint = redirectUri = urlParams = null;
        apiVersion = refreshToken = tenant = clientAssertion = clientAssertionType = null;
        type = null;
        providerConfig = null;
        // The grant type goes back to its start value, not to null.
        granttype = GrantType.AUTHORIZATION_CODE;
    }
}
