package stubs.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for an OAuth 2 identity provider (the real sign-in services cannot be reached from
 * here), for tests on loopback. It knows one client and one user. It serves the authorization
 * endpoint (a 302 back to redirect_uri with a code, or with an error for an unknown client), the
 * token endpoint (authorization_code, client_credentials, refresh_token and fb_exchange_token), user
 * info for a live Bearer token (checking an appsecret_proof when one is sent), and revocation. The
 * endpoint is chosen by the end of the path, so the vendors' paths and plain /auth, /token,
 * /userinfo, /revoke all work. A nonce given at authorization must come back unchanged with the
 * code if it is sent to the token endpoint.
 */
public class OauthProvider {

	private final String clientId;
	private final String clientSecret;
	private final Map<String, String> user;
	/** code -> redirect_uri and nonce given with it */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

	public OauthProvider(String clientId, String clientSecret, Map<String, String> user) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.user = user;
	}

	/** Plain HTTP on 127.0.0.1 at a free port. */
	public HttpServer startHttp() throws IOException {
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/** HTTPS on 127.0.0.1 at the port, with the key in the PKCS12 key store. */
	public HttpsServer startHttps(int port, String keyStore, char[] password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		return start(server);
	}

	private <S extends HttpServer> S start(S server) {
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		if (path.endsWith("/auth") || path.endsWith("/authorize") || path.endsWith("/dialog/oauth")) {
			authorize(exchange, params);
		} else if (path.endsWith("/token") || path.endsWith("/access_token")) {
			token(exchange, params);
		} else if (path.endsWith("/userinfo") || path.endsWith("/me")) {
			userInfo(exchange, params);
		} else if (path.endsWith("/revoke") || path.endsWith("/permissions")) {
			revoke(exchange, params);
		} else {
			reply(exchange, 404, error("not_found"));
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		if (redirect == null || !"code".equals(params.get("response_type"))) {
			reply(exchange, 400, error("invalid_request"));
			return;
		}
		String query;
		if (clientId.equals(params.get("client_id"))) {
			String code = UUID.randomUUID().toString();
			codes.put(code, new String[] { redirect, params.get("nonce") });
			query = "code=" + code;
		} else {
			query = "error=unauthorized_client&error_description=" + encode("Unknown client") + "&error_reason=unknown_client";
		}
		if (params.get("state") != null) {
			query += "&state=" + encode(params.get("state"));
		}
		// Unlike the OAuth 2 standard, an unknown client_id still redirects back with an error,
		// and a known one gets a code at once, with no sign-in or consent step.
		exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + query);
		exchange.sendResponseHeaders(302, -1);
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
		// Client credentials are read only from the form or query; an HTTP Basic Authorization
		// header, which OAuth 2 servers must accept, is not looked at.
		if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
			reply(exchange, 401, error("invalid_client"));
			return;
		}
		boolean refreshable = true;
		switch (String.valueOf(params.get("grant_type"))) {
		case "authorization_code":
			String[] given = codes.remove(String.valueOf(params.get("code")));
			if (given == null || !given[0].equals(params.get("redirect_uri"))
					|| params.containsKey("nonce") && !params.get("nonce").equals(given[1])) {
				reply(exchange, 400, error("invalid_grant"));
				return;
			}
			break;
		case "client_credentials":
			refreshable = false;
			break;
		case "refresh_token":
			if (!refreshTokens.contains(String.valueOf(params.get("refresh_token")))) {
				reply(exchange, 400, error("invalid_grant"));
				return;
			}
			break;
		case "fb_exchange_token":
			refreshable = false;
			if (!accessTokens.contains(String.valueOf(params.get("fb_exchange_token")))) {
				reply(exchange, 400, error("invalid_grant"));
				return;
			}
			break;
		default:
			reply(exchange, 400, error("unsupported_grant_type"));
			return;
		}
		String access = UUID.randomUUID().toString();
		accessTokens.add(access);
		// expires_in is sent as the string "3600", not as the JSON number OAuth 2 responses use,
		// and no token here ever expires. The reply also lacks the Cache-Control: no-store header
		// the standard requires for tokens.
		Map<String, String> token = new HashMap<>(Map.of("access_token", access, "token_type", "Bearer", "expires_in", "3600"));
		if (params.get("scope") != null) {
			token.put("scope", params.get("scope"));
		}
		if (refreshable) {
			String refresh = params.containsKey("refresh_token") ? params.get("refresh_token") : UUID.randomUUID().toString();
			refreshTokens.add(refresh);
			token.put("refresh_token", refresh);
		}
		reply(exchange, 200, json(token));
	}

	private void userInfo(HttpExchange exchange, Map<String, String> params) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : params.get("access_token");
		if (token == null || !accessTokens.contains(token)) {
			reply(exchange, 401, error("invalid_token"));
		} else if (params.containsKey("appsecret_proof") && !params.get("appsecret_proof").equals(proof(token))) {
			reply(exchange, 400, error("invalid_appsecret_proof"));
		} else {
			reply(exchange, 200, json(user));
		}
	}

	private void revoke(HttpExchange exchange, Map<String, String> params) throws IOException {
		String token = params.containsKey("token") ? params.get("token") : params.get("access_token");
		if (token == null || !accessTokens.remove(token) && !refreshTokens.remove(token)) {
			// OAuth 2 token revocation answers 200 even for an unknown token; here it gets 400
			// invalid_token.
			reply(exchange, 400, error("invalid_token"));
		} else {
			reply(exchange, 200, "delete".equals(params.get("method")) ? "{\"success\":true}" : "");
		}
	}

	private String proof(String token) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(token.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String error(String code) {
		return json(Map.of("error", code));
	}

	private static String json(Map<String, String> values) {
		return values.entrySet().stream()
				.map(e -> "\"" + e.getKey() + "\":\"" + e.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
				.collect(Collectors.joining(",", "{", "}"));
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
