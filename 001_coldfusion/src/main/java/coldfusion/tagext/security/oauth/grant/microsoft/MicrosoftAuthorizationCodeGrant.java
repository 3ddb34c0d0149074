/*
 * Runs Microsoft login on the shared authorization code flow and holds the static helpers that the
 * Microsoft client credentials and refresh grants reuse. The constructor checks client
 * authentication, the authorization and token endpoints are built from the tenant, and the user
 * info endpoint is fixed. getEntity takes the base token body and, when an assertion is set, swaps
 * the secret for it.
 */
package coldfusion.tagext.security.oauth.grant.microsoft;

import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.VendorType;
import coldfusion.tagext.security.oauth.grant.AuthorizationCodeGrant;
import coldfusion.tagext.security.oauth.grant.VendorGrants;
import coldfusion.tagext.security.oauth.util.OauthConstants;
import coldfusion.tagext.security.oauth.util.OauthConstants.EndpointType;
import coldfusion.tagext.security.oauth.util.Validator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Microsoft login for one tenant (providerConfig.tenant). The client proves itself with either its
 * secret key or a client assertion, not both.
 */
public class MicrosoftAuthorizationCodeGrant extends AuthorizationCodeGrant {

	public MicrosoftAuthorizationCodeGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		super(request, response, credentials);
		// Runs after super, so a missing or doubled client authentication fails while the grant is
		// built, before any request is sent.
		checkClientAuthentication(credentials);
	}

	static void checkClientAuthentication(OauthCredentials credentials) {
		// With no secret (null or empty), the assertion's required validator runs on the
		// credentials; with a secret, an assertion too is refused. A secret alone passes.
		if (OauthConstants.isNullOrEmpty(credentials.getClientSecret())) {
			Validator.INSTANCE.getRequiredValidators().get(OauthConstants.CLIENT_ASSERTION).accept(credentials);
		} else if (!OauthConstants.isNullOrEmpty(credentials.getClientAssertion())) {
			throw new OauthTag.NotSupportedAttributeException(OauthConstants.CLIENT_SECRET_AND_CLIENT_ASSERTION);
		}
	}

	/**
	 * With a client assertion, the token request carries it and its type in place of the secret.
	 */
	static HttpEntity withClientAssertion(HttpEntity entity, OauthCredentials credentials) {
		// With no assertion the base body goes out unchanged, secret included.
		if (OauthConstants.isNullOrEmpty(credentials.getClientAssertion())) {
			return entity;
		}
		try {
			// The form body is parsed back into pairs, copied into an ArrayList so pairs can be
			// removed and added.
			List<NameValuePair> params = new ArrayList<>(URLEncodedUtils.parse(entity));
			params.removeIf(param -> param.getName().equals(OauthConstants.CLIENT_SECRET));
			String assertionType = credentials.getClientAssertionType();
			params.add(new BasicNameValuePair(OauthConstants.CLIENT_ASSERTION_TYPE,
					OauthConstants.isNullOrEmpty(assertionType) ? OauthConstants.CLIENT_ASSERTION_TYPE_VALUE : assertionType));
			params.add(new BasicNameValuePair(OauthConstants.CLIENT_ASSERTION, credentials.getClientAssertion()));
			return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// An IOException from reading the entity is rethrown unchecked, as getEntity declares
			// no checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	static Set<String> required(Set<String> generic) {
		// Tenant is added because the token and authorization URLs need it; the secret is then
		// dropped from required since an assertion may stand in, and checkClientAuthentication
		// enforces one or the other.
		Set<String> required = VendorGrants.required(generic, OauthConstants.TENANT);
		required.remove(OauthConstants.CLIENT_SECRET);
		return required;
	}

	@Override
	public String getAuthorizationEndpoint() {
		return OauthConstants.getEndpoint(EndpointType.AUTHORIZATION, credentials.getTenant());
	}

	@Override
	public String getTokenEndpoint() {
		return OauthConstants.getEndpoint(EndpointType.TOKEN, credentials.getTenant());
	}

	@Override
	protected String getUserInfoEndpoint() {
		return OauthConstants.getEndpoint(VendorType.MICROSOFT, EndpointType.ID);
	}

	@Override
	protected HttpEntity getEntity() {
		return withClientAssertion(super.getEntity(), credentials);
	}

	@Override
	protected Set<String> getRequired() {
		return required(super.getRequired());
	}

	@Override
	protected Set<String> getRejected() {
		// Tenant and client assertion come off the rejected set so they can be given.
		return VendorGrants.rejected(super.getRejected(), OauthConstants.TENANT, OauthConstants.CLIENT_ASSERTION);
	}
}
