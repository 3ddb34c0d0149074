/*
 * Times the body of a cftimer tag and reports the elapsed milliseconds according to the type
 * attribute. The report is an outlined fieldset filled in by script, inline text, an HTML comment,
 * or a debugger entry. doStartTag records the start time and doEndTag the end time. Both skip
 * timing and output unless debugging is enabled, the client IP is allowed and timers are on.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CFPage;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.IllegalSwitchValueException;
import coldfusion.util.UUIDUtils;
import coldfusion.util.Utils;

import jakarta.servlet.jsp.JspException;

import java.util.ArrayList;
import java.util.HashMap;

public class TimerTag extends GenericTag {
	private String label = "cftimer";
	/**
	 * The lowercase default matches none of OUTLINE, INLINE or COMMENT, so untyped timers fall to
	 * the debugger branch of doEndTag.
	 */
	private String type = "debug";
	private long startTime = 0;
	private long endTime = 0;
	private HashMap debugMap = new HashMap();
	private String id;

	public static ArrayList typeValues = new ArrayList(4);

	private static DebuggingService debugService;

	static {
		typeValues.add("DEBUG");
		typeValues.add("OUTLINE");
		typeValues.add("INLINE");
		typeValues.add("COMMENT");

		debugService = ServiceFactory.getDebuggingService();
	}

	public void setLabel(String s) {
		label = s;
	}

	public void setType(String s) {
		if (typeValues.indexOf(s.toUpperCase()) == -1)
			throw new IllegalSwitchValueException("CFTimer", "Type", s,
					typeValues);
		type = s.toUpperCase();
	}

	public long getTotalTime() {
		return (endTime - startTime);
	}

	/**
	 * Hyphens are stripped from the UUID so the id can form both an element id and the
	 * document.all.cftimer property name in the script.
	 */
	public void setId() {
		id = CFPage.Replace(UUIDUtils.createUUID(true), "-", "", "ALL");
	}

	@Override
	public String getId() {
		return id;
	}

	public int doStartTag() throws JspException {
		super.onTagStart();

		if (debugService != null) {

			// Any one failing condition lets the body run with no timing or markup.
			if (!debugService.isEnabled()
					|| !debugService.isValidIP((String) pageContext
							.findAttribute("cgi.remote_addr"))
					|| !debugService.isTimerEnabled()) {

				return EVAL_BODY_INCLUDE;
			}
		}
		setId();

		try {
			if (type.equals("OUTLINE")) {
				// The legend is left empty here; the script written in doEndTag fills it with the
				// label and time under the id 'cftimer' plus the id.
				out.write("");
				out.write("<fieldset class='cftimer'>\n");
				out.write("   <legend id='cftimer" + getId()
						+ "' align='top'></legend>\n");
			}
		} catch (Exception e) {
		}

		startTime = System.currentTimeMillis();

		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		endTime = System.currentTimeMillis();

		if (!debugService.isEnabled()
				|| !debugService.isValidIP((String) pageContext
						.findAttribute("cgi.remote_addr"))
				|| !debugService.isTimerEnabled()) {

			return EVAL_PAGE;
		}

		try {
			if (type.equals("OUTLINE")) {
				out.write("");
				out.write("<script language='JavaScript' "
						+ Utils.getCSPNonceString() + ">\n");
				out.write("   if (document.getElementById) {\n");
				out.write("       document.getElementById('cftimer" + getId()
						+ "').innerHTML = '" + label + ": " + getTotalTime()
						+ "ms';\n");
				out.write("   }else if (document.all) {\n");
				out.write("       document.all.cftimer" + getId()
						+ ".innerText = '" + label + ": " + getTotalTime()
						+ "ms';\n");
				out.write("   }else{\n");
				out.write("       document.write('" + label + ": "
						+ getTotalTime() + "ms');\n");
				out.write("   }\n");
				out.write("</script>\n");
				out.write("</fieldset>\n");
			} else if (type.equals("INLINE")) {
				out.write(label + ": " + getTotalTime() + "ms");
				out.flush();
			} else if (type.equals("COMMENT")) {
				out.write("<!-- " + label + ": " + getTotalTime()
						+ "ms -->");
				out.flush();
			} else {
				// The debugger receives start and end times, not the difference; debugMap is an
				// instance field reused per call.
				debugMap.put("type", "CFTimer");
				debugMap.put("message", label);
				debugMap.put("priority", "information");
				debugMap.put("starttime", new Long(startTime));
				debugMap.put("endtime", new Long(endTime));
				debugService.getDebugger().userDefined(debugMap);
			}
		} catch (Exception e) {
		}

		super.onTagEnd();
		return EVAL_PAGE;

	}
}
