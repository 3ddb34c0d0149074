/*
 * Runs the client credentials flow against Google's fixed token endpoint. The generic rules change
 * only for the two endpoint attributes, which VendorGrants moves from required to rejected with
 * nothing added or allowed back.
 */
package coldfusion.tagext.security.oauth.grant.google;

import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.VendorType;
import coldfusion.tagext.security.oauth.grant.ClientCredentialsGrant;
import coldfusion.tagext.security.oauth.grant.VendorGrants;
import coldfusion.tagext.security.oauth.util.OauthConstants;
import coldfusion.tagext.security.oauth.util.OauthConstants.EndpointType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

/**
 * Client credentials at Google's token endpoint.
 */
public class GoogleClientCredentialsGrant extends ClientCredentialsGrant {

	public GoogleClientCredentialsGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		super(request, response, credentials);
	}

	@Override
	public String getTokenEndpoint() {
		return OauthConstants.getEndpoint(VendorType.GOOGLE, EndpointType.TOKEN);
	}

	@Override
	protected Set<String> getRequired() {
		// No extra attribute is added, so this is the generic set less the two endpoints.
		return VendorGrants.required(super.getRequired());
	}

	@Override
	protected Set<String> getRejected() {
		return VendorGrants.rejected(super.getRejected());
	}
}
