/*
 * Runs per-parameter checks on OauthCredentials through two lookup tables held by a single enum
 * instance, built once in the constructor. The required table maps a parameter name to a check
 * that throws when that value is null or empty; the rejected table maps a name to a check that
 * throws when the value is present. Both tables use the protocol names from OauthConstants as
 * keys, so a caller selects which checks to run for a flow by key and applies each Consumer to the
 * credentials. Every check reads only its own getter and either returns normally or throws an
 * OauthTag exception, so checks can run in any order.
 */
package coldfusion.tagext.security.oauth.util;

import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.security.oauth.OauthCredentials;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Validator enum for oauth credentials 
 */
public enum Validator
{
     /**
      * Enum singleton: the two maps are built once per class loader and shared by every caller.
      */
     INSTANCE;
    
    /**
     * Keys are OauthConstants protocol names; CLIENT_SECRET has a required check but no rejected
     * one.
     */
    private final Map<String, Consumer<OauthCredentials>> requiredValidators;
    /**
     * API_VERSION and URL_PARAMS appear only here, so they can be forbidden but never demanded
     * through these tables.
     */
    private final Map<String, Consumer<OauthCredentials>> rejectedValidators;

    private Validator()
    {
        requiredValidators = new HashMap<>(32);
        rejectedValidators = new HashMap<>(32);

        requiredValidators.put(OauthConstants.CLIENT_ID, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getClientId())) {
                // The message names the tag attribute (clientid) rather than the protocol key
                // (client_id), so the user sees the attribute they wrote.
                throw new OauthTag.RequiredAttributeException(OauthConstants.CF_CLIENT_ID);
            }
        });

        rejectedValidators.put(OauthConstants.CLIENT_ID, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getClientId())) {
                throw new OauthTag.NotSupportedAttributeException(OauthConstants.CF_CLIENT_ID);
            }
        });

        requiredValidators.put(OauthConstants.CLIENT_SECRET, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getClientSecret())) {
                // The secret has its own exception type instead of RequiredAttributeException, so
                // it carries no attribute name.
                throw new OauthTag.OauthNoSecretkeyException();
            }
        });

        requiredValidators.put(OauthConstants.SCOPE, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getScope())) {
                throw new OauthTag.RequiredAttributeException(OauthConstants.SCOPE);
            }
        });

        rejectedValidators.put(OauthConstants.SCOPE, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getScope())) {
                throw new OauthTag.NotSupportedAttributeException(OauthConstants.SCOPE);
            }
        });

        requiredValidators.put(OauthConstants.STATE, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getState())) {
                throw new OauthTag.RequiredAttributeException(OauthConstants.STATE);
            }
        });

        rejectedValidators.put(OauthConstants.STATE, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getState())) {
                throw new OauthTag.NotSupportedAttributeException(OauthConstants.STATE);
            }
        });

        requiredValidators.put(OauthConstants.AUTHORIZATION_ENDPOINT, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getAuthorizationEndpoint())) {
                throw new OauthTag.RequiredAttributeException(OauthConstants.CF_AUTHORIZATION_ENDPOINT);
            }
        });

        rejectedValidators.put(OauthConstants.AUTHORIZATION_ENDPOINT, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getAuthorizationEndpoint())) {
                // A supplied authorization endpoint is reported with the no-type exception rather
                // than as an unsupported attribute, and the token endpoint check below does the
                // same.
                throw new OauthTag.OauthNoTypeException();
            }
        });

        requiredValidators.put(OauthConstants.REDIRECT_URI, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getRedirectUri())) {
                throw new OauthTag.RequiredAttributeException(OauthConstants.CF_REDIRECT_URI);
            }
        });

        rejectedValidators.put(OauthConstants.REDIRECT_URI, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getRedirectUri())) {
                throw new OauthTag.NotSupportedAttributeException(OauthConstants.CF_REDIRECT_URI);
            }
        });
        rejectedValidators.put(OauthConstants.API_VERSION, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getApiVersion())) {
                // A supplied apiversion raises its own exception type rather than the generic
                // not-supported one.
                throw new OauthTag.ApiversionException();
            }
        });
        requiredValidators.put(OauthConstants.TOKEN_ENDPOINT, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getTokenEndpoint())) {
                throw new OauthTag.RequiredAttributeException(OauthConstants.CF_TOKEN_ENDPOINT);
            }
        });

        rejectedValidators.put(OauthConstants.TOKEN_ENDPOINT, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getTokenEndpoint())) {
                throw new OauthTag.OauthNoTypeException();
            }
        });

        requiredValidators.put(OauthConstants.REFRESH_TOKEN, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getRefreshToken())) {
                throw new OauthTag.RequiredAttributeException(OauthConstants.CF_REFRESH_TOKEN);
            }
        });

        rejectedValidators.put(OauthConstants.REFRESH_TOKEN, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getRefreshToken())) {
                throw new OauthTag.NotSupportedAttributeException(OauthConstants.CF_REFRESH_TOKEN);
            }
        });

        requiredValidators.put(OauthConstants.TENANT, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getTenant())) {
                throw new OauthTag.RequiredAttributeException(OauthConstants.TENANT);
            }
        });

        rejectedValidators.put(OauthConstants.TENANT, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getTenant())) {
                throw new OauthTag.NotSupportedAttributeException(OauthConstants.TENANT);
            }
        });

        requiredValidators.put(OauthConstants.CLIENT_ASSERTION, (OauthCredentials credentials) -> {
            if(isNullOrEmpty(credentials.getClientAssertion())) {
                // A missing assertion is reported as "secretkey or client_assertion", telling the
                // user that either attribute would satisfy the request.
                throw new OauthTag.RequiredAttributeException(OauthConstants.CLIENT_SECRET_OR_CLIENT_ASSERTION);
            }
        });
        
        rejectedValidators.put(OauthConstants.CLIENT_ASSERTION, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getClientAssertion())) {
                throw new OauthTag.NotSupportedAttributeException(OauthConstants.CLIENT_ASSERTION);
            }
        });

        rejectedValidators.put(OauthConstants.URL_PARAMS, (OauthCredentials credentials) -> {
            if(!isNullOrEmpty(credentials.getUrlParams())) {
                throw new OauthTag.NotSupportedAttributeException(OauthConstants.URL_PARAMS);
            }
        });
    }

    /**
     * Values made only of whitespace count as present.
     */
    private boolean isNullOrEmpty(String value) {
        return Objects.isNull(value) || value.isEmpty();
    }

    /**
     * Returns the live HashMap, not a copy, so any change a caller makes is seen by every later
     * lookup on the shared instance.
     */
    public Map<String, Consumer<OauthCredentials>> getRequiredValidators() {
        return requiredValidators;
    }

    /**
     * Same as the required map: the instance itself is returned, so callers should only read from
     * it.
     */
    public Map<String, Consumer<OauthCredentials>> getRejectedValidators() {
        return rejectedValidators;
    }
    
}
