/*
 * Runs the cfoauth tag. Attribute setters fill a shared OauthCredentials object, and all of them
 * must run before doStartTag. doStartTag asks AuthorizationGrantFactory for the grant that matches
 * the grant type and vendor, fetches the token, and stores the resulting Struct in the page
 * attribute named by result. doEndTag then releases the credentials. Two static helpers check or
 * revoke an access token for a named vendor with a GET to that vendor's endpoint, judging the body
 * through validateResponse, and the nested exceptions are the errors thrown by the tag and its
 * oauth package.
 */
package coldfusion.tagext.security;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.security.oauth.AuthorizationGrant;
import coldfusion.tagext.security.oauth.AuthorizationGrantFactory;
import coldfusion.tagext.security.oauth.GrantType;
import coldfusion.tagext.security.oauth.HttpHelper;
import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.VendorType;
import coldfusion.tagext.security.oauth.util.OauthConstants;

import jakarta.servlet.jsp.JspException;

import java.util.Collections;
import java.util.Optional;

/**
 * OauthTag implements the functionality of the cfoauth tag. It supports multiple
 * grant types and vendors. Refer {@link GrantType} and {@link VendorType}
 * for further details.
 *
 */
public class OauthTag extends GenericTag
{
    /**
     * Name of the page attribute that receives the token or error Struct; when it is null,
     * doStartTag still fetches the token but stores nothing.
     */
    private String result;
    /**
     * Created once per tag instance and never replaced; every setter writes into it, and the grant
     * chosen in doStartTag reads from it.
     */
    private final OauthCredentials credentials = new OauthCredentials();

    @Override
    public int doStartTag()
    {
        onTagStart();

        // The choice depends on both the grant type and the vendor type already set on
        // credentials. An exception thrown here, such as OauthNoTypeAndEndpointsException, is
        // outside the try, so it propagates instead of becoming an error Struct.
        AuthorizationGrant grant = AuthorizationGrantFactory.INSTANCE.getAuthorizationGrant(request, response, credentials);
        try
        {
            Struct cfoauthResponse = grant.getToken();
            Optional.ofNullable(result).ifPresent(result -> pageContext.setAttribute(result, cfoauthResponse));
        }
        catch(AuthorizationException ex)
        {
            // Only AuthorizationException is turned into a result, and that Struct is built from
            // the request's error, error_description, error_reason and state parameters, not from
            // the exception itself.
            Optional.ofNullable(result).ifPresent(result -> pageContext.setAttribute(result, HttpHelper.handleError(request)));
        }
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException
    {
        // The same credentials object stays with this tag instance, so release is called here,
        // after doStartTag has finished using it.
        credentials.release();

        onTagEnd();

        return EVAL_PAGE;
    }

    /**
     * Revokes a token with a GET, sending no headers, to the vendor's REVOKE endpoint; true means
     * the body passed validateResponse. An unknown type, or any other IllegalArgumentException
     * raised inside the try, becomes OauthInvalidTypeException.
     */
    public static boolean invalidateOauthAccesstoken(String token, String type)
    {
        try
        {
            VendorType vendorType = VendorType.valueOfIgnoreCase(type);
            String url = OauthConstants.getEndpoint(vendorType, OauthConstants.EndpointType.REVOKE);
            // The REVOKE_KEY value with the token appended is the query of the REVOKE URL.
            String params = OauthConstants.getEndpoint(vendorType, OauthConstants.EndpointType.REVOKE_KEY) + token;
            return validateResponse(HttpHelper.doGet(url + OauthConstants.QUERY_SEPERATOR + params, Collections.emptyMap()));
        }
        catch(IllegalArgumentException e)
        {
            throw new OauthInvalidTypeException();
        }
    }

    /**
     * Checks a token with a GET to the vendor's ID endpoint, sending the token in an Authorization
     * Bearer header. The boolean comes from validateResponse, and type errors are mapped as in
     * invalidateOauthAccesstoken.
     */
    public static boolean isValidOauthAccesstoken(String token, String type)
    {
        try
        {
            VendorType vendorType = VendorType.valueOfIgnoreCase(type);
            String url = OauthConstants.getEndpoint(vendorType, OauthConstants.EndpointType.ID);
            String authorizationHeader = "Bearer " + token;
            return validateResponse(HttpHelper.doGet(url, Collections.singletonMap("Authorization", authorizationHeader)));
        }
        catch(IllegalArgumentException e)
        {
            throw new OauthInvalidTypeException();
        }
    }

    /**
     * Maps a response body to a verdict. Null, which HttpHelper returns after an IOException,
     * gives false, and an empty body or "true" in any letter case gives true. Any other body is
     * parsed as a JSON object and gives false only when it has a non-null error entry, which is
     * logged. For example {"error":"invalid_token"} gives false, while {"id":"1"} gives true.
     */
    private static boolean validateResponse(String response)
    {
        if(response == null)
        {
            return false;
        }
        if(response.length() == 0 || "true".equalsIgnoreCase(response))
        {
            return true;
        }
        else
        {
            Struct struct = (Struct) JSONUtils.deserializeJSON(response);
            if(struct.get("error") != null)
            {
                CFLogs.APPLICATION_LOG.error("Invalid accesstoken : " + response);
                return false;
            }
        }
        return true;
    }

    public void setClientid(String socialclientid)
    {
        credentials.setClientId(socialclientid);
    }

    @Deprecated(since = "16.0", forRemoval = true)
    public void setApiversion(String apiversion)
    {
        credentials.setApiVersion(apiversion);
    }

    public void setScope(String scope)
    {
        // The scope is stored in lower case, so "Email Profile" is kept as "email profile".
        credentials.setScope(scope.toLowerCase());
    }

    public void setState(String state)
    {
        credentials.setState(state);
    }

    public void setType(String type)
    {
        try
        {
            // An unknown vendor name is reported as OauthInvalidTypeException instead of the
            // IllegalArgumentException caught here.
            credentials.setType(VendorType.valueOfIgnoreCase(type));
        }
        catch(IllegalArgumentException e)
        {
            throw new OauthInvalidTypeException();
        }
    }

    public void setAuthendpoint(String authendpoint)
    {
        credentials.setAuthorizationEndpoint(authendpoint);
    }

    public void setAccesstokenendpoint(String accesstokenendpoint)
    {
        credentials.setTokenEndpoint(accesstokenendpoint);
    }

    public void setSecretkey(String secretkey)
    {
        credentials.setClientSecret(secretkey);
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }

    public void setRedirecturi(String redirecturi)
    {
        credentials.setRedirectUri(redirecturi);
    }

    public void setUrlparams(String extraoptions)
    {
        credentials.setUrlParams(extraoptions);
    }

    public void setGranttype(String grant)
    {
        credentials.setGranttype(GrantType.valueOfIgnoreCase(grant));
    }

    public void setRefreshToken(String refreshToken)
    {
        credentials.setRefreshToken(refreshToken);
    }

    public void setProviderConfig(Struct providerConfig)
    {
        credentials.setProviderConfig(providerConfig);
    }

    public void setClient_assertion_type(String client_assertion_type)
    {
        credentials.setClientAssertionType(client_assertion_type);
    }

    public void setClient_assertion(String client_assertion)
    {
        credentials.setClientAssertion(client_assertion);
    }

    public static class OauthNoTypeException extends ExpressionException
    {
    }

    public static class OauthNoEndpointsException extends ExpressionException
    {
    }

    public static class OauthNoTypeAndEndpointsException extends ExpressionException
    {
    }

    public static class OauthNoSecretkeyException extends ExpressionException
    {
    }

    public static class OauthServiceException extends ExpressionException
    {
    }

    public static class OauthInvalidTypeException extends ExpressionException
    {
    }

    public static class OauthCannotInvalidateTokenException extends ExpressionException
    {
    }

    /**
     * Wraps its cause, such as the JSON parse failure caught in AuthorizationGrant.buildResponse.
     */
    public static class OauthAppAuthenticationException extends ExpressionException
    {
        public OauthAppAuthenticationException(Throwable e)
        {
            super(e);
        }
    }

    public static class ApiversionException extends ExpressionException
    {
    }

    /**
     * Carries the missing attribute's name in the public attribute field.
     */
    public static class RequiredAttributeException extends ExpressionException
    {
        public String attribute;

        public RequiredAttributeException(final String attribute)
        {
            this.attribute = attribute;
        }
    }

    /**
     * ProviderConfigConsumer throws this with names such as providerConfig.tenant when a key does
     * not fit the credentials' vendor type.
     */
    public static class NotSupportedAttributeException extends ExpressionException
    {
        public String attribute;

        public NotSupportedAttributeException(final String attribute)
        {
            this.attribute = attribute;
        }
    }

    public static class StateMismatchException extends ExpressionException
    {
    }
    /**
     * Unlike the other nested exceptions, this is a plain RuntimeException. doStartTag catches it
     * around getToken and stores the request's error parameters as the result.
     */
    public static class AuthorizationException extends RuntimeException
    {
    }
}
