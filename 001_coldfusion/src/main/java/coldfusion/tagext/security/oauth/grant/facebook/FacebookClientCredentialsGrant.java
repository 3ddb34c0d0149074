/*
 * Runs the client credentials flow against Facebook. The token endpoint comes from
 * FacebookAuthorizationCodeGrant.getEndpoint, so an apiversion lands in its path the same way as
 * for login, and the attribute rules drop both endpoint attributes while still letting apiversion
 * through.
 */
package coldfusion.tagext.security.oauth.grant.facebook;

import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.grant.ClientCredentialsGrant;
import coldfusion.tagext.security.oauth.grant.VendorGrants;
import coldfusion.tagext.security.oauth.util.OauthConstants;
import coldfusion.tagext.security.oauth.util.OauthConstants.EndpointType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

/**
 * An app access token from Facebook's token endpoint.
 */
public class FacebookClientCredentialsGrant extends ClientCredentialsGrant {

	public FacebookClientCredentialsGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		super(request, response, credentials);
	}

	@Override
	public String getTokenEndpoint() {
		return FacebookAuthorizationCodeGrant.getEndpoint(credentials, EndpointType.TOKEN, OauthConstants.FACEBOOK_TOKEN_RESOURCE_PATH);
	}

	@Override
	protected Set<String> getRequired() {
		return VendorGrants.required(super.getRequired());
	}

	@Override
	protected Set<String> getRejected() {
		// apiversion is taken off the rejected set, since it shapes the token URL.
		return VendorGrants.rejected(super.getRejected(), OauthConstants.API_VERSION);
	}
}
