/*
 * Runs the OAuth authorization-code flow across two requests to the same page. The constructor
 * fills in a default redirect URI and runs the required and rejected attribute validators on the
 * credentials. getToken then either redirects the browser to the authorization endpoint, or, when
 * the server calls back with a code, posts that code to the token endpoint. buildResponse turns
 * the JSON reply into a Struct and can merge in user-info fields. The credentials, request and
 * response given to the constructor are shared by every step.
 */
package coldfusion.tagext.security.oauth.grant;

import coldfusion.log.CFLogs;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.net.LocationTag;
import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.security.oauth.AuthorizationGrant;
import coldfusion.tagext.security.oauth.GrantType;
import coldfusion.tagext.security.oauth.HttpHelper;
import coldfusion.tagext.security.oauth.OauthCredentials;
import coldfusion.tagext.security.oauth.VendorType;
import coldfusion.tagext.security.oauth.util.OauthConstants;
import coldfusion.tagext.security.oauth.util.Validator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class AuthorizationCodeGrant extends AuthorizationGrant {

	protected final OauthCredentials credentials;
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	/**
	 * Each name here selects a check from Validator.INSTANCE's required map, and the constructor
	 * runs that check against the credentials; subclasses can override getRequired to supply a
	 * different set.
	 */
	protected Set<String> required = Stream.of("client_id", "client_secret", "authorization_endpoint", "token_endpoint", "scope", "redirect_uri")
			.collect(Collectors.toSet());
	/**
	 * Names whose checks come from Validator.INSTANCE's rejected map, applied the same way as the
	 * required set.
	 */
	protected Set<String> rejected = Stream.of("apiversion", "refresh_token", "tenant", "client_assertion").collect(Collectors.toSet());

	public AuthorizationCodeGrant(HttpServletRequest request, HttpServletResponse response, OauthCredentials credentials) {
		// With no redirect URI given, the current request URL is used, so the provider sends the
		// user back to this same page; this default must be set before the required-attribute
		// check on redirect_uri runs.
		if(OauthConstants.isNullOrEmpty(credentials.getRedirectUri())) {
			credentials.setRedirectUri(request.getRequestURL().toString());
		}
		getRequired().forEach(attribute -> Validator.INSTANCE.getRequiredValidators().get(attribute).accept(credentials));
		getRejected().forEach(attribute -> Validator.INSTANCE.getRejectedValidators().get(attribute).accept(credentials));
		this.credentials = credentials;
		this.request = request;
		this.response = response;
	}

	public String getAuthorizationEndpoint() {
		return credentials.getAuthorizationEndpoint();
	}

	public String getTokenEndpoint() {
		return credentials.getTokenEndpoint();
	}

	/**
	 * Read from the callback query string, so it is only present on the second request of the
	 * flow.
	 */
	public String getCode() {
		return request.getParameter("code");
	}
	
	protected String getScope(){
		return credentials.getScope();
	}

	/**
	 * Returns the set of required attributes for the Authorization Code Grant
	 * 
	 * @return Set of required attributes
	 */
	protected Set<String> getRequired() {
		return required;
	}

	/**
	 * Returns the set of rejected attributes for the Authorization Code Grant
	 * 
	 * @return Set of rejected attributes
	 */
	protected Set<String> getRejected() {
		return rejected;
	}

	@Override
	public Struct getToken() {
		// An error callback skips both branches and falls through to the AuthorizationException.
		if(!HttpHelper.isError(request)) {
			if (!HttpHelper.isFirstCall(request)) {
				return authenticateClient();
			} else {
				authenticateUser();
			}
		}
		// Reached only when isError is true, because authenticateUser never returns normally.
		throw new OauthTag.AuthorizationException();
	}

	/**
	 * Authenticates the user by redirecting the user to the authorization
	 * endpoint
	 */
	private void authenticateUser() {
		String url = getAuthorizationURL();
		try {
			// A 302 status with a Location header and no-cache headers sends the browser to the
			// provider without a cached copy of the redirect being reused.
			response.setStatus(HttpServletResponse.SC_FOUND);
			response.setHeader("location", url);
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
		} catch (IllegalStateException e) {
			// An IllegalStateException raised while setting the redirect is reported as an
			// invalid-location error.
			throw new LocationTag.InvalidLocationException(false);
		}
		CFLogs.SERVER_LOG.debug("OAuth login : Redirecting user to Oauth server");
		// Ends processing of the current page once the redirect is in place; the flow resumes when
		// the provider calls back.
		throw new AbortException();
	}

	protected String getAuthorizationURL() {
		// Client id, redirect URI and scope are URL-encoded, so for example the scope "read write"
		// becomes "scope=read+write", followed by "response_type=code".
		StringBuilder url = new StringBuilder(getAuthorizationEndpoint());
		url.append("?").append("client_id").append("=").append(URLEncoder.encode(credentials.getClientId(), StandardCharsets.UTF_8)).append("&")
				.append("redirect_uri").append("=").append(URLEncoder.encode(credentials.getRedirectUri(), StandardCharsets.UTF_8)).append("&")
				.append("scope").append("=").append(URLEncoder.encode(getScope(), StandardCharsets.UTF_8)).append("&").append("response_type")
				.append("=").append("code");
		if (!OauthConstants.isNullOrEmpty(credentials.getState())) {
			url.append("&").append("state").append("=").append(URLEncoder.encode(credentials.getState(), StandardCharsets.UTF_8));
		}
		if(!OauthConstants.isNullOrEmpty(credentials.getUrlParams())) {
			// The extra URL parameters are appended verbatim with no encoding, so they must
			// already be in query-string form.
			url.append("&").append(credentials.getUrlParams());
		}
		return url.toString();
	}

	/**
	 * After getting the code from the Authorization Endpoint, this method
	 * authenticates the client by visiting the token endpoint to get the access
	 * token.
	 * 
	 * @return Access Token received from the token endpoint.
	 */
	private Struct authenticateClient() {
		// The returned state is compared only when a state was configured; a missing or different
		// value on the callback aborts the exchange before any token request is made.
		if (!OauthConstants.isNullOrEmpty(credentials.getState())) {
			String returnedState = request.getParameter("state");
			if (!credentials.getState().equals(returnedState)) {
				throw new OauthTag.StateMismatchException();
			}
		}
		CFLogs.APPLICATION_LOG.debug("OAuth login : Oauth server returned code");
		// An empty or null reply from the token endpoint is treated as a service failure.
		String response = HttpHelper.doPost(getTokenEndpoint(), Collections.emptyMap(), getEntity());
		if (OauthConstants.isNullOrEmpty(response)) {
			throw new OauthTag.OauthServiceException();
		}
		return buildResponse(response);
	}

	/**
	 * Returns the user information endpoint of an Oauth Server.
	 * 
	 * @return user information endpoint of that server
	 */
	protected String getUserInfoEndpoint() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the entity generated from the required parameters for the
	 * Authorization Code Grant.
	 * 
	 * @return Entity generated for the POST Request.
	 */
	protected HttpEntity getEntity() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("client_id", credentials.getClientId()));
		params.add(new BasicNameValuePair("client_secret", credentials.getClientSecret()));
		params.add(new BasicNameValuePair("redirect_uri", credentials.getRedirectUri()));
		params.add(new BasicNameValuePair("grant_type", GrantType.AUTHORIZATION_CODE.toString()));
		// The one-time code from the callback is exchanged here, along with the same redirect URI
		// that was sent in the authorization URL.
		params.add(new BasicNameValuePair("code", getCode()));
		if(!OauthConstants.isNullOrEmpty(credentials.getUrlParams())) {
			// The same extra URL parameters that went into the authorization URL are parsed into
			// this form list as well.
			HttpHelper.parseURLParams(credentials.getUrlParams(), params);
		}
		return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
	}

	/**
	 * Returns a Struct which copies the access token and its properties from
	 * the oauth server.
	 * 
	 * @param response
	 *            Response from the oauth server.
	 * @return Struct of the copied properties from response.
	 */
	@Override
	protected Struct buildResponse(String response) {
		Struct cfoauthResponse = new Struct();
		try {
			// A reply that is not valid JSON raises JSONParseException, which is reported as an
			// app authentication failure.
			cfoauthResponse = (Struct) JSONUtils.deserializeJSON(response);
			String authorizationHeader = "Bearer " + cfoauthResponse.get("access_token");
			Map<String, String> headers = new HashMap<>();
			headers.put("Authorization", authorizationHeader);
			// In this class getUserInfoEndpoint throws UnsupportedOperationException, which the
			// catch below only logs, so the caller gets the token fields alone. For the Facebook
			// vendor type, appsecret_proof is the lowercase HMAC-SHA256 of the access token, keyed
			// with the client secret.
			String userInfo = HttpHelper.doGet(getUserInfoEndpoint() + (credentials.getType().equals(VendorType.FACEBOOK)
					? "?appsecret_proof=" + CFPage.HMac(cfoauthResponse.get("access_token"), credentials.getClientSecret(), "HMACSHA256").toLowerCase() : ""), headers);
			if(!OauthConstants.isNullOrEmpty(userInfo)) {
				Struct jsonResponse = (Struct) JSONUtils.deserializeJSON(userInfo);
				String[] keysToExtract = new String[]{"id", "name", "locale", "gender"};
				for(String key : keysToExtract) {
					if(jsonResponse.keyExists(key)) {
						// Fields found here are moved to the top level of the result, so the
						// leftover Struct holds only the remaining user-info fields, which go
						// under "other".
						cfoauthResponse.put(key, jsonResponse.remove(key));
					}
				}
				if(!jsonResponse.isEmpty()) {
					cfoauthResponse.put("other", jsonResponse);
				}
			}
		} catch (UnsupportedOperationException | IOException ex) {
			CFLogs.APPLICATION_LOG.error(ex);
		} catch (JSONUtils.JSONParseException ex) {
			throw new OauthTag.OauthAppAuthenticationException(ex);
		}
		
		return cfoauthResponse;
	}
}
