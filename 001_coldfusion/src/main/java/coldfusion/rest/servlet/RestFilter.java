/*
 * Entry point in the fusion filter chain for REST calls. It makes the given context current, flags
 * it as a REST call and derives the host and application name from the request URL. It then
 * records that name and hands the request to CFRestServlet.invoke. The previous current context is
 * restored in finally, even when the call throws.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.server.ServiceFactory;
import coldfusion.serverless.ServerlessUtil;

import jakarta.servlet.http.HttpServletRequest;

public class RestFilter extends coldfusion.filter.FusionFilter {

    private CFRestServlet cfRestServlet;

    public RestFilter(FusionFilter next) {
        super(next);
    }

    /**
     * This variant has no next filter. invoke ends at the servlet call and never continues the
     * chain.
     */
    public RestFilter(CFRestServlet cfRestServlet) {
        this((FusionFilter)null);
        this.cfRestServlet = cfRestServlet;
    }
    
    public void invoke(coldfusion.filter.FusionContext context)
        throws java.lang.Throwable {
    	FusionContext oldContext =  FusionContext.setCurrent(context);
    	context.setRestServiceCall(true);
    	try {
    		String[] hostAppNamePair = getHostAndApplicationNameFromURL(context.getRequest());
    		context.setRestServiceName(hostAppNamePair[1]);
    		cfRestServlet.invoke(hostAppNamePair[0], hostAppNamePair[1], context.getRequest(), context.getResponse());
    	}
    	finally {
    		FusionContext.setCurrent(oldContext);
    	}
    }

    private String[] getHostAndApplicationNameFromURL(HttpServletRequest request) {
		StringBuffer requestURL = request.getRequestURL();
		String host = "";
		String restPath;
		// example - https://lambda-host.example/rest/addproductcfc/addproductcfc/?addProduct
		int pathAfterProtocolIndex = requestURL.indexOf("//");
		if(pathAfterProtocolIndex != -1) {
			String pathAfterProtocol = requestURL.substring(pathAfterProtocolIndex+2);
			host = pathAfterProtocol.substring(0, pathAfterProtocol.indexOf("/"));
			String pathAfterDomain = pathAfterProtocol.substring(pathAfterProtocol.indexOf("/") + 1);
			restPath = pathAfterDomain;
		} else {
			// With no "//", only the first character is dropped before the prefixes are stripped.
			restPath = requestURL.substring(1);
		}
		if (0 != request.getContextPath().length()) {
			restPath = restPath.substring(request.getContextPath().length());
		}
		if (0 != request.getServletPath().length()) {
			// A path no longer than the servlet path becomes empty, which selects the default
			// application below.
			restPath = restPath.length() > request.getServletPath().length() ? restPath.substring(request.getServletPath().length()) : "";
		}
      
		// When REST discovery is allowed, "_api_listing" maps to a reserved application name. An
		// empty path maps to the default one.
		if ((ServiceFactory.getRuntimeService().isAllowRestDiscovery())
				&& (restPath.equals("_api_listing"))) {
			return new String[] { host, "_cf__default_apim_" };
		} else if ((restPath.indexOf("/") == -1) && (restPath.length() < 1)) {
			return new String[] { host, "_cf__default_" };
		} else {
			String applicationName;
			// The name is the first segment. A path starting with "/" has index 0, so the whole
			// path is used as the name.
			if (restPath.indexOf("/") > 0) {
				applicationName = restPath.substring(0, restPath.indexOf("/"));
			} else {
				applicationName = restPath;
			}

    	// for lambda
    	if (ServerlessUtil.isLambdaEnv()) {
    		// https://<host>/path/rest/<appname>/...rest path...

			final String[] restPathParts = restPath.split("/");
			// Under Lambda the segment after the first "rest" segment overrides the name, e.g.
			// "stage/rest/shop/items" gives "shop". This applies only when "rest" is not the last
			// segment.
			int i = 0;

			// get rest part
			for(; i < restPathParts.length && !restPathParts[i].equals("rest"); i++);

			// rest exists as part
			if(i < restPathParts.length - 1 && restPathParts[i].equals("rest")) {
				applicationName = restPathParts[i+1];
			}
    	}

    		// Only %20 is decoded, and any other escapes stay in the name.
    		if (applicationName.indexOf("%20") > -1) {
                applicationName = applicationName.replace("%20", " ");
            }
    		return new String[] { host, applicationName };
    	}
	}

}
