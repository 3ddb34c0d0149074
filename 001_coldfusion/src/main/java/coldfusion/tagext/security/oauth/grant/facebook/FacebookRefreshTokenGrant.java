/*
 * Refreshes a Facebook token through the token exchange. The endpoint and its apiversion handling
 * are shared with FacebookAuthorizationCodeGrant, and getEntity replaces the base refresh request
 * body with Facebook's exchange form; the attribute rules follow the other Facebook grants.
 */
package coldfusion.tagext.security.oauth.grant.facebook;

import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.grant.RefreshTokenGrant;
import coldfusion.tagext.security.oauth.grant.VendorGrants;
import coldfusion.tagext.security.oauth.util.OauthConstants;
import coldfusion.tagext.security.oauth.util.OauthConstants.EndpointType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Facebook has no refresh tokens: the token given as refreshtoken is exchanged for a new one with
 * grant_type fb_exchange_token.
 */
public class FacebookRefreshTokenGrant extends RefreshTokenGrant {

	public FacebookRefreshTokenGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		super(request, response, credentials);
	}

	@Override
	public String getTokenEndpoint() {
		return FacebookAuthorizationCodeGrant.getEndpoint(credentials, EndpointType.TOKEN, OauthConstants.FACEBOOK_TOKEN_RESOURCE_PATH);
	}

	@Override
	protected HttpEntity getEntity() {
		// The form has four fields: client_id, client_secret, grant_type set to the
		// FB_EXCHANGE_TOKEN constant, and a field named by that same constant holding the token
		// passed as refreshtoken. It is sent as UTF-8 form data, with no refresh_token field at
		// all.
		return new UrlEncodedFormEntity(List.of(new BasicNameValuePair(OauthConstants.CLIENT_ID, credentials.getClientId()),
				new BasicNameValuePair(OauthConstants.CLIENT_SECRET, credentials.getClientSecret()),
				new BasicNameValuePair(OauthConstants.GRANT_TYPE, OauthConstants.FB_EXCHANGE_TOKEN),
				new BasicNameValuePair(OauthConstants.FB_EXCHANGE_TOKEN, credentials.getRefreshToken())), StandardCharsets.UTF_8);
	}

	@Override
	protected Set<String> getRequired() {
		return VendorGrants.required(super.getRequired());
	}

	@Override
	protected Set<String> getRejected() {
		// apiversion is allowed here as in the other Facebook grants, as it feeds the token URL.
		return VendorGrants.rejected(super.getRejected(), OauthConstants.API_VERSION);
	}
}
