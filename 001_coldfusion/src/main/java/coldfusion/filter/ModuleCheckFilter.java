/*
 * Servlet filter that, outside a serverless Lambda environment, checks requests for the
 * administrator or admin API. When that module is not installed, it redirects to a not-installed
 * notice page that names the cfpm script to run. All other requests pass through unchanged.
 */
package coldfusion.filter;

import coldfusion.server.SystemInfo;
import coldfusion.server.felix.FelixUtil;
import coldfusion.serverless.ServerlessUtil;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
* @exclude
* Servlet filter to check for module installation.
**/
public class ModuleCheckFilter implements Filter 
{
	public void init(FilterConfig filterConfig)
		throws ServletException 
	{ }

	public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletResponse res = (HttpServletResponse) response;
		String ctx = ((HttpServletRequest)request).getContextPath();		
		// A null context path becomes empty so the redirect stays relative to the server root.
		if(ctx == null){
			ctx = "";
		}

		if (!ServerlessUtil.isLambdaEnv()) {
			String uri = ((HttpServletRequest)request).getRequestURI();
			String module = "";
			boolean installed = true;

			// Backslashes become slashes and case is dropped, so "CFIDE\Administrator" is detected
			// too.
			uri = uri.replace("\\", "/").toLowerCase();
			if(uri.contains("cfide/administrator")){ 
				if(!(FelixUtil.isAdministratorInstalled())){
					installed = false;
					module = "administrator";
				}
			} else if(uri.contains("cfide/adminapi")){ 
				if(!(FelixUtil.isAdminapiInstalled())){
					installed = false;
					module = "adminapi";
				}  
			}

			if(!installed){
				String scriptName = "cfpm.bat";
				if(!SystemInfo.isWindows()) {
					scriptName = "cfpm.sh";
				}
				String path = "CF_ROOT/bin/" + scriptName;
				res.sendRedirect(ctx + "/CFIDE/adminnotinstalled.cfm?script=" + path + "&module=" + module);
				// Returning here keeps the chain from running after the redirect has been sent.
				return;				
			}
		}
		chain.doFilter(request, response);
	}

	public void destroy() 
	{ }
}
