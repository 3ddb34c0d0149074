/*
 * Serves Swagger JSON documents kept in the servlet context attribute "cfrestservices", a map from
 * application path to that application's map of docs. The first segment of the request's path info
 * selects the application, falling back to the "DefaultApplication" entry. The root GET returns
 * that map's "api-docs" entry. The sub-path GET returns the entry keyed by "/" plus the matched
 * path, with its "$" basePath placeholder replaced by the request's host URL. When the context
 * holds no services map, both GET handlers answer 204 No Content.
 */
package coldfusion.rest.swagger;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
@Path(value = "/api-docs")
public class SwaggerProviderService {
	@Context
	ServletContext context;

	@GET
    @Path(value = "/{param:.+}")
    @Produces(value = { "application/json" })
	public Response getAPIListingDoc(@PathParam(value = "param") String param,@Context HttpServletRequest request) {
		String path = "";
		
		Map restServicesMap = (Map)context.getAttribute("cfrestservices");
		Map map = null;
		String hostUrl = "";
		
		if(request != null) {
			// Path info "/myapp/x" splits into ["", "myapp", "x"], so index 1 is the first path
			// segment, "myapp".
			path = request.getPathInfo().split("/")[1];
			hostUrl = request.getRequestURL().substring(0, request.getRequestURL().indexOf(request.getServletPath()) + request.getServletPath().length());
		}

		if (restServicesMap != null) {
			map = (Map) restServicesMap.get(path);
			if(map != null) {
				// Only a named application gets its segment appended; docs from the default
				// application keep the bare servlet root as their base path.
				hostUrl += "/" + path;				
			}
			else {
				map = (Map) restServicesMap.get("DefaultApplication");
			}
			
			// An application or resource with no doc is not found.
			if (map == null || map.get("/"+param) == null) {
				throw new NotFoundException();
			}
			
			// Only the exact text "basePath":"$" is replaced; a document with any other basePath
			// value is returned unchanged.
			String apiListingDoc = map.get("/"+param).toString().replace("\"basePath\":\"$\"", "\"basePath\":\""+ hostUrl +"\"");
			
			return Response.status(Response.Status.OK).entity(apiListingDoc).build();
		}
		else {
			return Response.noContent().build();
		}
	}
	@GET
    @Produces(value = { "application/json" })
	public Response getResourceListingDoc(@Context HttpServletRequest request) {
		// Selects the application the same way as the sub-path handler, but reads the path info
		// without a null check on the request.
		String path = request.getPathInfo().split("/")[1];
		Map restServicesMap = (Map)context.getAttribute("cfrestservices");
		Map map = null;
		
		if (restServicesMap != null) {
			map = (Map) restServicesMap.get(path);
    		if(map == null) 
    			map = (Map) restServicesMap.get("DefaultApplication");
			if(map != null) {
		    	return Response.status(Response.Status.OK).entity(map.get("api-docs").toString()).build();
			}
		}
		
		return Response.noContent().build();
	}
}
