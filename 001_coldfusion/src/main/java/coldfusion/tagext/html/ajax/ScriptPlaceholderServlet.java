package coldfusion.tagext.html.ajax;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the client-side script library that the chart tags import (/package/cfajax.js), which is not part
 * of this program: it serves a blank script.
 */
public class ScriptPlaceholderServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/javascript");
	}
}
