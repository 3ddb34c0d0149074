package coldfusion.tagext.security.oauth.grant;

import coldfusion.tagext.security.oauth.util.OauthConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The attribute rules the vendor grants share: their endpoints come from OauthConstants, so the
 * endpoint attributes turn from required to rejected. Each call builds a new set, as the grants
 * ask for their rules from the base constructor.
 */
public final class VendorGrants {

	private static final List<String> ENDPOINTS = List.of(OauthConstants.AUTHORIZATION_ENDPOINT, OauthConstants.TOKEN_ENDPOINT);

	private VendorGrants() {
	}

	public static Set<String> required(Set<String> generic, String... added) {
		Set<String> required = new HashSet<>(generic);
		required.removeAll(ENDPOINTS);
		required.addAll(Arrays.asList(added));
		return required;
	}

	public static Set<String> rejected(Set<String> generic, String... allowed) {
		Set<String> rejected = new HashSet<>(generic);
		rejected.addAll(ENDPOINTS);
		rejected.removeAll(Arrays.asList(allowed));
		return rejected;
	}
}
