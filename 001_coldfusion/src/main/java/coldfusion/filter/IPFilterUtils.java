/*
 * Guards administrative and REST-playground paths by client IP. checkAdminAccess normalizes the
 * servlet path and, when it starts with a restricted prefix, calls isAllowedIP. That method
 * compares the client address with the security service's allowed admin IP list, and a refusal
 * throws AdminAccessdeniedException.
 */
package coldfusion.filter;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.Utils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IPFilterUtils {

    /**
     * Lower-case prefixes, matched with startsWith against the lower-cased, normalized path.
     */
    private static final String[] RESTRICTED_INTERNAL_PATHS = { "/restplay", "/cfide/restplay", "/cfide/administrator", "/cfide/adminapi", "/cfide/main", "/cfide/componentutils", "/cfide/wizards", "/cfide/servermanager", "/cfide/lockdown" };
    private static final String SLASH = "/";
    private static final String DOT = ".";

    public static void checkAdminAccess(HttpServletRequest req) {
        String uri = Utils.getServletPath(req);
        uri = Utils.canonicalizeURI(uri.toLowerCase());
        // Normalizing before the prefix test makes variants such as
        // "//CFIDE/Administrator./index.cfm" still match; that path becomes
        // "/cfide/administrator/index.cfm".
        uri = sanitizeUri(uri);
        Arrays.stream(RESTRICTED_INTERNAL_PATHS).filter(uri::startsWith).findFirst().ifPresent(restrictedPath -> {
            String ip = req.getRemoteAddr();
            if (!isAllowedIP(ip)) {
                throw new AdminAccessdeniedException(ServiceFactory.getSecurityService().getAllowedAdminIPList(), ip);
            }
        });
    }

    /**
     * Drops empty and blank segments, strips trailing dots from each remaining one and rebuilds
     * the path with one slash before each segment; an empty input gives an empty string.
     */
    private static String sanitizeUri(String uri) {
        StringBuilder uriBuilder = new StringBuilder();
        String[] uriParts = uri.split(SLASH);
        for (String uriPart : uriParts) {
            uriPart = uriPart.trim();
            if (!uriPart.isEmpty()) {
                uriPart = removeTrailingDots(uriPart);
                uriBuilder.append(SLASH).append(uriPart);
            }
        }
        return uriBuilder.toString();
    }

    private static String removeTrailingDots(String uriPart) {
        while (uriPart.trim().endsWith(DOT)) {
            uriPart = uriPart.substring(0, uriPart.length() - 1);
        }
        return uriPart;
    }

    /**
     * Check if IP address is allowed to access admin or not
     */
    private static boolean isAllowedIP(String ip) {
        List allowedIPList = CFPage.ListToArray(ServiceFactory.getSecurityService().getAllowedAdminIPList());
        // A local-host caller, or an empty allowed list, is always let through.
        if (IPAddressUtils.isLocalHost(ip) || allowedIPList == null || allowedIPList.size() == 0) {
            return true;
        }

        boolean allowed = false;
        boolean isIPv6 = false;
        boolean isAllowedIPv6 = false;
        try {

            // Parsing and getHostAddress give the address a standard text form before matching;
            // any exception here or during matching leaves the result false.
            InetAddress addr = InetAddress.getByName(ip);
            if (addr instanceof Inet6Address) {
                isIPv6 = true;
            }
            ip = addr.getHostAddress();

            Iterator iter = allowedIPList.iterator();
            while (iter.hasNext()) {
                isAllowedIPv6 = false;
                String allowedIP = (String) iter.next();
                // An entry containing a colon counts as IPv6 and is compared only with IPv6
                // clients; other entries are compared only with IPv4 clients.
                if (allowedIP.indexOf(':') != -1) {
                    isAllowedIPv6 = true;
                }
                if (isIPv6 == isAllowedIPv6) {
                    boolean matched = IPAddressUtils.matchIP(ip, allowedIP, isIPv6);
                    if (matched) {
                        allowed = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return allowed;
    }

    public static class AdminAccessdeniedException extends NeoException {

        private static final long serialVersionUID = 1L;
        public String allowedipaddr;
        public String requestipaddr;

        public AdminAccessdeniedException(String allowedipaddr, String reqipaddr) {
            this.allowedipaddr = allowedipaddr;
            this.requestipaddr = reqipaddr;
        }
    }
}
