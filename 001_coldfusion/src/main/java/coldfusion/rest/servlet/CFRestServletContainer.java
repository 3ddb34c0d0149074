/*
 * A Jersey ServletContainer for one REST application, built on a CFResourceConfig over that
 * application's root directories. Before delegating to Jersey, service derives a base URI and a
 * request URI from the servlet request. Under Lambda it drops any path prefix before "/rest/". It
 * strips a ".json" or ".xml" suffix from the request URI and appends a trailing slash for bare
 * root requests. The base path is context path plus servlet path plus the application name, and a
 * monitoring start event is raised when monitoring is enabled.
 */
package coldfusion.rest.servlet;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.rest.scanning.CFResourceConfig;
import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceFactory;
import coldfusion.serverless.ServerlessUtil;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.UriBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.uri.UriComponent;

public class CFRestServletContainer extends ServletContainer {

    private final File[] applicationRoot;
    private final ServletConfig servletConfig;
    private final String appName;
    private final boolean skipCFC;
    private final AppNameRootPair appNameRootPair;

    public CFRestServletContainer(CFResourceConfig resourceConfig, String appName, File[] applicationRoot, ServletConfig servletConfig, boolean skipCFC, AppNameRootPair appNameRootPair) {
        super(resourceConfig);
        this.appName = appName;
        this.applicationRoot = applicationRoot;
        this.servletConfig = servletConfig;
        this.skipCFC = skipCFC;
        this.appNameRootPair = appNameRootPair;
    }

    /**
     * The resource config is built from the same roots and flags, using the servlet context of the
     * given config.
     */
    public static CFRestServletContainer getServletContainer(String appName, File[] applicationRoot, ServletConfig servletConfig, boolean skipCFC, AppNameRootPair appNameRootPair) {
        CFResourceConfig resourceConfig = new CFResourceConfig(applicationRoot, servletConfig.getServletContext(), skipCFC, appNameRootPair);
        return new CFRestServletContainer(resourceConfig, appName, applicationRoot, servletConfig, skipCFC, appNameRootPair);
    }

    /**
     * Returns the config passed in at construction, not one supplied by Jersey initialization.
     */
    @Override
    public ServletConfig getServletConfig() {
        return this.servletConfig;
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Non-default call: the application name becomes part of the base path.
        service(request, response, false);
    }

    /**
     * Outside Lambda, or when null, the value is returned as is. Example: "/stage/rest/app/x" splits into
     * ["/stage", "app/x"], the first part is blanked, and the result is "/rest/app/x". Trailing
     * empty parts are dropped by split, so "/a/rest/" yields one part and stays unchanged.
     */
    public String getLambdaURIComponent(String value) {
        if (!ServerlessUtil.isLambdaEnv() || value == null) {
            return value;
        }
        // Split around the /rest/ segment
        final String[] pathParts = value.split("/rest/");

        if(pathParts.length == 1) {
        	return value;
        }

        // Drop everything before the first /rest/
        if (pathParts.length > 1) {
            pathParts[0] = "";
            return String.join("/rest/", pathParts);
        }
        return value;
    }

    public String getLambdaURL(String value) {
    	if (!ServerlessUtil.isLambdaEnv()) {
    		return value;
    	}

		String protocol = null;
		String host = null;
		String pathInfo = null;

		// example - https://lambda-host.example/rest/addproductcfc/addproductcfc/?addProduct
		int pathAfterProtocolIndex = value.indexOf("//");
		protocol = value.substring(0, pathAfterProtocolIndex);
		if(pathAfterProtocolIndex != -1) {
			String pathAfterProtocol = value.substring(pathAfterProtocolIndex+2);

			host = pathAfterProtocol.substring(0, pathAfterProtocol.indexOf("/"));
			String pathAfterDomain = pathAfterProtocol.substring(pathAfterProtocol.indexOf("/") + 1);
			pathInfo = pathAfterDomain;
			// The slash after the host is consumed by the substring above, so it is restored here.
			if(!pathInfo.startsWith("/")) {
				pathInfo = "/" + pathInfo;
			}
		}

		final String[] pathParts = pathInfo.split("/rest/");

		// No "/rest/" in the path: the URL is rebuilt from its pieces with the path unchanged.
		if(pathParts.length == 1) {
			return constructLambdaURL(protocol, host, pathParts[0]);
		}

        // Drop everything before the first /rest/
        if (pathParts.length > 1) {
			pathParts[0] = "";
			return constructLambdaURL(protocol, host, String.join("/rest/", pathParts));
		}
		return value;
	}

    /**
     * protocol keeps its colon, such as "https:", so only "//" is added between it and the host.
     */
    private String constructLambdaURL(String protocol, String host, String path) {
    	StringBuilder url = new StringBuilder();
    	url.append(protocol);
    	url.append("//");
    	url.append(host);
    	url.append(path);
    	return url.toString();
    }

    public void service(HttpServletRequest request, HttpServletResponse response , boolean isDefault) throws ServletException, IOException {

        // Under Lambda the servlet path is "/rest" when the URI begins with that text, else null.
        // Elsewhere the container's value is used.
        String servletPath = ServerlessUtil.isLambdaEnv() ? getLambdaRestServletPath(request) : request.getServletPath();

        String pathInfo = null;
		pathInfo = getLambdaURIComponent(request.getPathInfo());

        StringBuffer requestURL = new StringBuffer(getLambdaURL(request.getRequestURL().toString()));
        String requestURI = getLambdaURIComponent(request.getRequestURI());

        // Example: "/ctx/rest/app/item.json" becomes "/ctx/rest/app/item". Only requestURI is
        // trimmed, while pathInfo and requestURL keep the suffix.
        if (requestURI.endsWith(".json")) {
			requestURI = requestURI.substring(0, requestURI.length() - 5);
        } else if (requestURI.endsWith(".xml")) {
        	requestURI = requestURI.substring(0, requestURI.length() - 4);
        }

        // A root request with no path info and no servlet path gets a trailing slash on path info,
        // URL and URI. The check reads the unmodified request URI.
        final boolean checkPathInfo = pathInfo == null || pathInfo.isEmpty() || pathInfo.equals("/");
        final boolean checkServletPath = servletPath == null || servletPath.isEmpty();
        if(checkPathInfo && checkServletPath) {
            if (!request.getRequestURI().endsWith("/")) {
            	pathInfo = "/";
            	requestURL.append("/");
                requestURI += "/";
            }
        }

        // The builder keeps scheme, host and port from the request URL. Its path is replaced twice
        // below, first for the base URI and then for the request URI.
        UriBuilder absoluteUriBuilder = UriBuilder.fromUri(requestURL.toString());

		// Example: context "/ctx", servlet "/rest", app "shop" gives base "/ctx/rest/shop/". For
		// the default app it gives "/ctx/rest/", and with null path info just "/ctx/".
		String name = isDefault ? "" : this.appName + "/";
		String decodedBasePath = pathInfo != null ? request.getContextPath() + servletPath + "/" + name : request.getContextPath() + "/";
        String encodedBasePath = UriComponent.encode(decodedBasePath, UriComponent.Type.PATH);

        // Spaces encoded as %20 are turned back into literal spaces in the base path.
        if (encodedBasePath.indexOf("%20") > -1) {
            encodedBasePath = encodedBasePath.replace("%20", " ");
        }

        if (!decodedBasePath.equals(encodedBasePath)){
        }
        URI baseUri = absoluteUriBuilder.replacePath(encodedBasePath).build();

        MonitoringService monitoringService = ServiceFactory.getMonitoringService();
        if ((monitoringService != null) && monitoringService.isMonitoringEnabled()) {
            RequestMonitorEventProcessor.onRestStart(requestURI, appName);
        }

        String queryParameters = request.getQueryString();
        if (queryParameters == null) {
            queryParameters = "";
        }
        // The query string is reattached, or left empty when the request has none, so Jersey sees
        // the full request URI.
        final URI requestUri = absoluteUriBuilder.replacePath(requestURI).replaceQuery(queryParameters).build();
       
        // Jersey resolves resource paths relative to baseUri, so both URIs must share the same
        // prefix.
        super.service(baseUri, requestUri, request, response);
    }

    private String getLambdaRestServletPath(HttpServletRequest request) {
    	final String requestURI = request.getRequestURI();
    	// /rest/{{appname}}/{{appname}}
		if(requestURI.startsWith("/rest")) {
			return "/rest";
		}
		return null;
	}
}
