/*
 * Exchanges a stored refresh token for a new access token. The constructor requires client_id,
 * client_secret, token_endpoint and refresh_token, and refuses redirect-flow attributes as well as
 * tenant and client_assertion. getToken posts a UTF-8 form to the token endpoint, with scope
 * included only when one is set. An empty or null reply raises OauthServiceException, and any
 * other reply goes to the buildResponse inherited from AuthorizationGrant.
 */
package coldfusion.tagext.security.oauth.grant;

import coldfusion.runtime.Struct;
import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.security.oauth.AuthorizationGrant;
import coldfusion.tagext.security.oauth.GrantType;
import coldfusion.tagext.security.oauth.HttpHelper;
import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.util.OauthConstants;
import coldfusion.tagext.security.oauth.util.Validator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class RefreshTokenGrant extends AuthorizationGrant {
	protected final OauthCredentials credentials;

	/**
	 * refresh_token is the one attribute required here beyond what the client-credentials grant
	 * requires.
	 */
	protected Set<String> required = Stream.of("client_id", "client_secret", "token_endpoint", "refresh_token").collect(Collectors.toSet());
	/**
	 * tenant is rejected here, although the client-credentials grant's rejected set does not list
	 * it.
	 */
	protected Set<String> rejected = Stream.of("apiversion", "redirect_uri", "state", "urlparams", "authorization_endpoint", "tenant", "client_assertion")
			.collect(Collectors.toSet());

	public RefreshTokenGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		// The required-attribute checks run before the rejected-attribute checks, and the
		// credentials are stored only after both pass.
		getRequired().forEach(attribute -> Validator.INSTANCE.getRequiredValidators().get(attribute).accept(credentials));
		getRejected().forEach(attribute -> Validator.INSTANCE.getRejectedValidators().get(attribute).accept(credentials));
		this.credentials = credentials;
	}

	public String getTokenEndpoint() {
		return credentials.getTokenEndpoint();
	}

	protected Set<String> getRequired() {
		return required;
	}

	protected Set<String> getRejected() {
		return rejected;
	}

	@Override
	public Struct getToken() {
		String response = HttpHelper.doPost(getTokenEndpoint(), Collections.emptyMap(), getEntity());
		if (OauthConstants.isNullOrEmpty(response)) {
			throw new OauthTag.OauthServiceException();
		}
		return buildResponse(response);
	}

	protected String getUserInfoEndpoint() {
		// Throws UnsupportedOperationException on every call.
		throw new UnsupportedOperationException();
	}

	protected HttpEntity getEntity() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("client_id", credentials.getClientId()));
		params.add(new BasicNameValuePair("client_secret", credentials.getClientSecret()));
		params.add(new BasicNameValuePair("grant_type", GrantType.REFRESH_TOKEN.toString()));
		// The refresh token already passed the required check in the constructor, so it is present
		// in every request built here.
		params.add(new BasicNameValuePair("refresh_token", credentials.getRefreshToken()));
		if(OauthConstants.isNullOrEmpty(credentials.getScope()) == false)
			params.add(new BasicNameValuePair("scope", credentials.getScope()));
		return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
	}
}
