/*
 * Chooses the AuthorizationGrant implementation for one tag call in two steps. The grant type
 * picks one of three flow handlers, and each handler then picks a Google, Facebook or Microsoft
 * subclass by vendor type, or else a generic grant. A null vendor type is treated as
 * VendorType.NONE, so it always reaches the generic branch. INSTANCE is a stateless singleton, and
 * every call builds a new grant around the request, response and credentials passed in.
 */
package coldfusion.tagext.security.oauth;

import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.security.oauth.grant.AuthorizationCodeGrant;
import coldfusion.tagext.security.oauth.grant.ClientCredentialsGrant;
import coldfusion.tagext.security.oauth.grant.RefreshTokenGrant;
import coldfusion.tagext.security.oauth.grant.facebook.FacebookAuthorizationCodeGrant;
import coldfusion.tagext.security.oauth.grant.facebook.FacebookClientCredentialsGrant;
import coldfusion.tagext.security.oauth.grant.facebook.FacebookRefreshTokenGrant;
import coldfusion.tagext.security.oauth.grant.google.GoogleAuthorizationCodeGrant;
import coldfusion.tagext.security.oauth.grant.google.GoogleClientCredentialsGrant;
import coldfusion.tagext.security.oauth.grant.google.GoogleRefreshTokenGrant;
import coldfusion.tagext.security.oauth.grant.microsoft.MicrosoftAuthorizationCodeGrant;
import coldfusion.tagext.security.oauth.grant.microsoft.MicrosoftClientCredentialsGrant;
import coldfusion.tagext.security.oauth.grant.microsoft.MicrosoftRefreshTokenGrant;
import coldfusion.tagext.security.oauth.util.OauthConstants;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

public enum AuthorizationGrantFactory
{
    INSTANCE;

    /**
     * Precondition: credentials must carry a grant type. Switching on a null enum throws
     * NullPointerException, and any value other than the three handled here throws
     * UnsupportedOperationException.
     */
    public AuthorizationGrant getAuthorizationGrant(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, OauthCredentials credentials)
    {
        AuthorizationGrant grant;
        switch(credentials.getGranttype())
        {
            case AUTHORIZATION_CODE:
                grant = HandleAuthorizationCodeGrantFlow(httpServletRequest, httpServletResponse, credentials);
                break;
            case CLIENT_CREDENTIALS:
                grant = HandleClientCredentialsGrantFlow(httpServletRequest, httpServletResponse, credentials);
                break;
            case REFRESH_TOKEN:
                grant = HandleRefreshTokenGrantFlow(httpServletRequest, httpServletResponse, credentials);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return grant;
    }

    private AuthorizationGrant HandleAuthorizationCodeGrantFlow(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final OauthCredentials credentials)
    {
        // Example: type GOOGLE gives GoogleAuthorizationCodeGrant, while no type or any vendor
        // other than the three named goes to the generic grant after the endpoint check.
        switch(Objects.requireNonNullElse(credentials.getType(), VendorType.NONE))
        {
            case GOOGLE:
                return new GoogleAuthorizationCodeGrant(httpServletRequest, httpServletResponse, credentials);
            case FACEBOOK:
                return new FacebookAuthorizationCodeGrant(httpServletRequest, httpServletResponse, credentials);
            case MICROSOFT:
                return new MicrosoftAuthorizationCodeGrant(httpServletRequest, httpServletResponse, credentials);
            default:
                // Only the generic authorization code branch calls this check; the generic client
                // credentials and refresh token branches build their grants without it.
                validateEndpoints(credentials);
                return new AuthorizationCodeGrant(httpServletRequest, httpServletResponse, credentials);
        }
    }

    private AuthorizationGrant HandleClientCredentialsGrantFlow(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final OauthCredentials credentials)
    {
        switch(Objects.requireNonNullElse(credentials.getType(), VendorType.NONE))
        {
            case GOOGLE:
                return new GoogleClientCredentialsGrant(httpServletRequest, httpServletResponse, credentials);
            case FACEBOOK:
                return new FacebookClientCredentialsGrant(httpServletRequest, httpServletResponse, credentials);
            case MICROSOFT:
                return new MicrosoftClientCredentialsGrant(httpServletRequest, httpServletResponse, credentials);
            default:
                return new ClientCredentialsGrant(httpServletRequest, httpServletResponse, credentials);
        }
    }

    private AuthorizationGrant HandleRefreshTokenGrantFlow(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, OauthCredentials credentials)
    {
        switch(Objects.requireNonNullElse(credentials.getType(), VendorType.NONE))
        {
            case GOOGLE:
                return new GoogleRefreshTokenGrant(httpServletRequest, httpServletResponse, credentials);
            case FACEBOOK:
                return new FacebookRefreshTokenGrant(httpServletRequest, httpServletResponse, credentials);
            case MICROSOFT:
                return new MicrosoftRefreshTokenGrant(httpServletRequest, httpServletResponse, credentials);
            default:
                return new RefreshTokenGrant(httpServletRequest, httpServletResponse, credentials);
        }
    }

    /**
     * Both endpoints must be present: if either the authorization or the token endpoint is null or
     * empty, as judged by OauthConstants.isNullOrEmpty, OauthNoTypeAndEndpointsException is
     * thrown.
     */
    private void validateEndpoints(OauthCredentials credentials)
    {
        if(OauthConstants.isNullOrEmpty(credentials.getAuthorizationEndpoint()) || OauthConstants.isNullOrEmpty(credentials.getTokenEndpoint()))
        {
            throw new OauthTag.OauthNoTypeAndEndpointsException();
        }
    }
}
