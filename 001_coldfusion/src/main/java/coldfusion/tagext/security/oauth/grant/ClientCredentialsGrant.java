/*
 * Requests a token with the OAuth client-credentials grant in a single step. The constructor
 * validates the credentials against the required and rejected attribute sets. getToken then posts
 * the client id, client secret, grant type and optional scope as a UTF-8 form to the token
 * endpoint. A non-empty reply is handed to the buildResponse inherited from AuthorizationGrant,
 * and an empty or null reply raises OauthServiceException.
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

public class ClientCredentialsGrant extends AuthorizationGrant {

	protected final OauthCredentials credentials;

	/**
	 * client_id, client_secret and token_endpoint must be present, and each one is checked through
	 * Validator.INSTANCE's required map.
	 */
	protected final Set<String> required = Stream.of("client_id", "client_secret", "token_endpoint").collect(Collectors.toSet());
	/**
	 * Browser-redirect attributes such as redirect_uri, state, urlparams and
	 * authorization_endpoint are refused, because this grant never involves a user redirect.
	 */
	protected final Set<String> rejected = Stream
			.of("apiversion", "redirect_uri", "state", "urlparams", "authorization_endpoint", "client_assertion")
			.collect(Collectors.toSet());

	public ClientCredentialsGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		// Both checks finish before the credentials are stored, so a failing check leaves no
		// half-built grant.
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
		params.add(new BasicNameValuePair("grant_type", GrantType.CLIENT_CREDENTIALS.toString()));
		// Scope is added only when it is non-empty; otherwise the token endpoint's default scope
		// applies.
		if(OauthConstants.isNullOrEmpty(credentials.getScope()) == false)
			params.add(new BasicNameValuePair("scope", credentials.getScope()));
		return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
	}
}
