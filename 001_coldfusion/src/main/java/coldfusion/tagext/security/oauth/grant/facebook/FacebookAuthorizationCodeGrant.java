package coldfusion.tagext.security.oauth.grant.facebook;

import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.VendorType;
import coldfusion.tagext.security.oauth.grant.AuthorizationCodeGrant;
import coldfusion.tagext.security.oauth.grant.VendorGrants;
import coldfusion.tagext.security.oauth.util.OauthConstants;
import coldfusion.tagext.security.oauth.util.OauthConstants.EndpointType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

/**
 * Facebook login. The user info request carries appsecret_proof (added by the base grant), so its
 * URL holds no query of its own. An apiversion goes in front of each resource path.
 */
public class FacebookAuthorizationCodeGrant extends AuthorizationCodeGrant {

	public FacebookAuthorizationCodeGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		super(request, response, credentials);
	}

	/**
	 * The Facebook endpoint of that type, with the API version, if one is given, before the path.
	 */
	static String getEndpoint(OauthCredentials credentials, EndpointType type, String resourcePath) {
		String endpoint = OauthConstants.getEndpoint(VendorType.FACEBOOK, type);
		return OauthConstants.isNullOrEmpty(credentials.getApiVersion()) ? endpoint
				: endpoint.replace(resourcePath, "/" + credentials.getApiVersion() + resourcePath);
	}

	@Override
	public String getAuthorizationEndpoint() {
		return getEndpoint(credentials, EndpointType.AUTHORIZATION, OauthConstants.FACEBOOK_AUTHORIZATION_RESOURCE_PATH);
	}

	@Override
	public String getTokenEndpoint() {
		return getEndpoint(credentials, EndpointType.TOKEN, OauthConstants.FACEBOOK_TOKEN_RESOURCE_PATH);
	}

	@Override
	protected String getUserInfoEndpoint() {
		return getEndpoint(credentials, EndpointType.ID, OauthConstants.FACEBOOK_ID_RESOURCE_PATH);
	}

	@Override
	protected Set<String> getRequired() {
		return VendorGrants.required(super.getRequired());
	}

	@Override
	protected Set<String> getRejected() {
		return VendorGrants.rejected(super.getRejected(), OauthConstants.API_VERSION);
	}
}
