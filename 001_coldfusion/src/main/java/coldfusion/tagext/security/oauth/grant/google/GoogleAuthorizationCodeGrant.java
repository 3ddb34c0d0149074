/*
 * Runs Google login on the shared authorization code flow, with all three endpoints taken from the
 * Google entries of OauthConstants and the endpoint attributes turned from required to rejected.
 */
package coldfusion.tagext.security.oauth.grant.google;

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
 * Google login. Without a scope the basic profile scope is asked for, so the user info can be read.
 */
public class GoogleAuthorizationCodeGrant extends AuthorizationCodeGrant {

	public GoogleAuthorizationCodeGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		super(request, response, credentials);
	}

	@Override
	public String getAuthorizationEndpoint() {
		return OauthConstants.getEndpoint(VendorType.GOOGLE, EndpointType.AUTHORIZATION);
	}

	@Override
	public String getTokenEndpoint() {
		return OauthConstants.getEndpoint(VendorType.GOOGLE, EndpointType.TOKEN);
	}

	@Override
	protected String getUserInfoEndpoint() {
		return OauthConstants.getEndpoint(VendorType.GOOGLE, EndpointType.ID);
	}

	@Override
	protected String getScope() {
		// An empty scope counts as none: scope "" sends the basic profile scope, while scope
		// "email" is sent as given.
		return OauthConstants.isNullOrEmpty(credentials.getScope()) ? OauthConstants.GOOGLE_BASIC_SCOPE : credentials.getScope();
	}

	@Override
	protected Set<String> getRequired() {
		Set<String> required = VendorGrants.required(super.getRequired());
		// Scope stops being required because getScope falls back to the basic scope; remove is
		// harmless if the generic set lacked it.
		required.remove(OauthConstants.SCOPE);
		return required;
	}

	@Override
	protected Set<String> getRejected() {
		return VendorGrants.rejected(super.getRejected());
	}
}
