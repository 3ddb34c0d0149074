/*
 * Runs the client credentials flow for one Microsoft tenant, reusing the static helpers of
 * MicrosoftAuthorizationCodeGrant. The constructor checks the secret-or-assertion rule, getEntity
 * swaps the secret for an assertion when one is set, and the rules require tenant in place of the
 * endpoint attributes.
 */
package coldfusion.tagext.security.oauth.grant.microsoft;

import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.grant.ClientCredentialsGrant;
import coldfusion.tagext.security.oauth.grant.VendorGrants;
import coldfusion.tagext.security.oauth.util.OauthConstants;
import coldfusion.tagext.security.oauth.util.OauthConstants.EndpointType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

import org.apache.http.HttpEntity;

/**
 * An application token from the tenant's token endpoint, with the secret key or a client assertion.
 */
public class MicrosoftClientCredentialsGrant extends ClientCredentialsGrant {

	public MicrosoftClientCredentialsGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		super(request, response, credentials);
		// Checked after super, so a missing secret and assertion, or both at once, fail while the
		// grant is built.
		MicrosoftAuthorizationCodeGrant.checkClientAuthentication(credentials);
	}

	@Override
	public String getTokenEndpoint() {
		// The token URL is built from the tenant, which the required rules make mandatory.
		return OauthConstants.getEndpoint(EndpointType.TOKEN, credentials.getTenant());
	}

	@Override
	protected HttpEntity getEntity() {
		return MicrosoftAuthorizationCodeGrant.withClientAssertion(super.getEntity(), credentials);
	}

	@Override
	protected Set<String> getRequired() {
		return MicrosoftAuthorizationCodeGrant.required(super.getRequired());
	}

	@Override
	protected Set<String> getRejected() {
		return VendorGrants.rejected(super.getRejected(), OauthConstants.TENANT, OauthConstants.CLIENT_ASSERTION);
	}
}
