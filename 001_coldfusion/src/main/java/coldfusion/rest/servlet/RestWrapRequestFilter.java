/*
 * Prepares the request through the context before running the next filter. Once the chain returns
 * normally, it adds a header that marks the connection as not to be reused.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.FusionFilter;

import jakarta.servlet.http.HttpServletResponse;

public class RestWrapRequestFilter extends coldfusion.filter.FusionFilter {
	private static final String FALSE = "FALSE";
	private static final String REUSE = "CF_TOMCAT_REUSE_THIS_CONNECTION";
	
	
    public RestWrapRequestFilter(FusionFilter next) {
        super(next);
    }

    @Override
    public void invoke(coldfusion.filter.FusionContext context) throws Throwable {
        // The return value is discarded, so the call is made only for its effect on the context
        // before later filters run.
        context.getBufferedRequest();

        HttpServletResponse response = context.response;

        next.invoke(context);
        // Added only after the chain returns. If the chain throws, the header is never set.
        response.addHeader(REUSE, FALSE);
        return;
    }
}
