/*
 * Post-processes each Jersey response for the REST layer. The start step stores the outgoing
 * entity in the current FusionContext, unless a custom response is flagged or one is already
 * stored. Content-Type is then normalized: text/plain is set when there is neither a content type
 * nor an Accept header, and a charset is added when one is missing. A WADL entity held as bytes
 * becomes a String. The end step runs last and rebuilds entity, status and possibly headers from
 * the stored value, so it depends on the start step having run first.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rest.utils.CFResponseBuilder;
import coldfusion.runtime.RuntimeServiceImpl;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.message.internal.MediaTypes;
import org.glassfish.jersey.server.ContainerRequest;

public class CFResponseFilter implements ContainerResponseFilter {

    private static final Logger logger = CFLogs.SERVER_LOG;

    /**
     * Compared only by type and subtype, so parameters such as charset on the response type do not
     * stop a match.
     */
    private static MediaType wadlMediaType = new MediaType("application", "vnd.sun.wadl+xml");


    public void filter(ContainerRequestContext request, ContainerResponseContext response)
            throws IOException {
        customInvokerfilterStart(request, response);
        MediaType contentType = null;
        // The header may hold a MediaType object or its string form. Both are turned into a
        // MediaType so that parameters can be read.
        Object contentTypeHeader = response.getHeaders().getFirst("Content-Type");
        if (null != contentTypeHeader) {
            if (contentTypeHeader instanceof MediaType)
                contentType = (MediaType)contentTypeHeader;
            else {
                contentType = MediaType.valueOf(contentTypeHeader.toString());
            }
        }
        // text/plain is forced only when the request has no Accept header. With an Accept header
        // and no content type, contentType stays null and no charset is added.
        if (contentType == null) {
            if (((ContainerRequest)request).getRequestHeader("Accept") == null) {
                contentType = MediaType.TEXT_PLAIN_TYPE;
                response.getHeaders().add("Content-Type", contentType);
            }
        }
        String charset = null;
        if (null != contentType) {

            // Example: "application/json" with Accept "text/html;charset=ISO-8859-1" becomes
            // "application/json;charset=ISO-8859-1". With no charset anywhere, the runtime default
            // is used.
            Map<String, String> params = contentType.getParameters();
            charset = params.get("charset");
            if (null == charset) {
                // No charset on the content type: take the first charset
                // found among the Accept header types, else the default.

                List<String> acceptTypes =
                        ((ContainerRequest)request).getRequestHeader("Accept");
                if (null != acceptTypes) {

                    List<MediaType> acceptMediaTypes =
                            MediaTypes.createFrom(acceptTypes.toArray(new String[0]));
                    if (null != acceptMediaTypes) {
                        for (MediaType type : acceptMediaTypes) {
                            params = type.getParameters();
                            charset = params.get("charset");
                            if (null != charset) {
                                break;
                            }
                        }
                    }
                }
                if (null == charset) {
                    charset = RuntimeServiceImpl.getDefaultCharset();
                }
                contentType = contentType.withCharset(charset);
                // putSingle drops every earlier Content-Type value, including the MediaType added
                // just above for text/plain.
                response.getHeaders().putSingle("Content-Type", contentType.toString());
            }
        }

        // A WADL entity given as bytes is decoded to a String with the chosen charset
        if (null != contentType && wadlMediaType.equals(new MediaType(contentType.getType(), contentType.getSubtype()))) {
            Object entity = response.getEntity();
            if (entity instanceof byte[]) {
                try {
                    response.setEntity(new String((byte[])entity, charset));
                } catch (UnsupportedEncodingException e) {
                    response.setEntity(new String((byte[])entity));
                }
            }
        }
        // Runs after the header work, so the stored custom response decides the final entity and
        // status.
        customInvokerfilterEnd(request, response);
    }

    /**
     * Only records the entity when no custom-response flag is set and nothing is stored yet, so a
     * value stored earlier in the request is kept. A null entity is stored as null, which later
     * yields 204.
     */
    private void customInvokerfilterStart(ContainerRequestContext containerRequestContext,
                                          ContainerResponseContext containerResponseContext)
                                                  throws IOException {
        logger.debug("intercepted response here -------------");
        FusionContext fusionCtx = FusionContext.getCurrent();
        if (!fusionCtx.isCustomRestResponse() && fusionCtx.getRestCustomResponse() == null) {
            fusionCtx.setRestCustomResponse(containerResponseContext.getEntity());
        }
    }

    private void customInvokerfilterEnd(ContainerRequestContext containerRequestContext,
                                        ContainerResponseContext containerResponseContext)
                                                throws IOException {
        Object customResponse = FusionContext.getCurrent().getRestCustomResponse();
        if (FusionContext.getCurrent().isCustomRestResponse() && null != customResponse) {
            // In custom-response mode the stored value must be a Map. Headers built from it
            // replace same-named response headers, and other headers are kept.
            Response response = CFResponseBuilder.buildResponse((Map)customResponse);
            containerResponseContext.setEntity(response.getEntity());
            MultivaluedMap<String, Object> responseHeaders = response.getHeaders();
            for (Map.Entry<String, List<Object>> entry : responseHeaders.entrySet()) {
                containerResponseContext.getHeaders().put(entry.getKey(), entry.getValue());
            }
            containerResponseContext.setStatus(response.getStatus());
        } else {
            if (null != customResponse) {
                if (customResponse instanceof Response) {
                    containerResponseContext.setEntity(((Response) customResponse).getEntity());
                    containerResponseContext.setStatus(((Response) customResponse).getStatus());
                } else {
                    // An existing entity with status 400 or above is left as it is rather than
                    // replaced by the stored object.
                    if (containerResponseContext.getEntity() != null &&
                            containerResponseContext.getStatus() >= 400) {
                        logger.debug("returning from response filter " +
                                "as it is already set");
                    } else {
                        containerResponseContext.setEntity(customResponse);
                        containerResponseContext.setStatus(Response.Status.OK.getStatusCode());
                    }

                }
            } else {
                // Nothing stored, for example because the recorded entity was null, so the
                // response becomes empty with status 204.
                containerResponseContext.setEntity(null);
                containerResponseContext.setStatus(Response.Status.NO_CONTENT.getStatusCode());
            }
        }
    }
}
