/*
 * Builds stack frames whose class and method names follow the runtime's naming for a page and its
 * functions, mixed with unrelated Java frames. The test checks that java2cfStack turns them into
 * maps of Function, Template and LineNumber, and that java2cfStringStack turns them into strings.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class StackTraceUtilsTest {
	private static StackTraceElement frame(String cls, String method, int line) {
		return new StackTraceElement(cls, method, "/app/page.cfm", line);
	}

	private static final StackTraceElement GETDATA = frame("cfpage2ecfm$funcGETDATA", "runFunction", 10);
	private static final StackTraceElement FACTOR5 = frame("cfpage2ecfm", "_factor5", 20);
	private static final StackTraceElement FACTOR2 = frame("cfpage2ecfm", "_factor2", 25);
	private static final StackTraceElement RUNPAGE = frame("cfpage2ecfm", "runPage", 30);
	private static final StackTraceElement SERVICE = frame("jakarta.servlet.Servlet", "service", 1);

	private static Map<String, String> cf(String function, int line) {
		return Map.of("Function", function, "Template", "/app/page.cfm", "LineNumber", String.valueOf(line));
	}

	@Test
	void turnsJavaFramesIntoTemplateFrames() {
		StackTraceElement[] stack = { frame("Helper", "doThing", 5), GETDATA, frame("coldfusion.runtime.UDFMethod", "invoke", 7),
				FACTOR5, FACTOR2, RUNPAGE, SERVICE };
		// Only page and function frames survive: the helper, UDFMethod and servlet frames drop
		// out, and GETDATA comes from the $func class name. Of the two _factor frames only
		// _factor5 at 20 appears.
		assertEquals(List.of(cf("GETDATA", 10), cf("", 20), cf("", 30)), StackTraceUtils.java2cfStack(stack));
		// The string form is template:function:line, with the function part left out when it is
		// empty.
		assertEquals(List.of("/app/page.cfm:GETDATA:10", "/app/page.cfm:20", "/app/page.cfm:30"),
				StackTraceUtils.java2cfStringStack(stack));
	}

	@Test
	void pageFramesAtTheTopOfTheStack() {
		StackTraceElement[] pageOnTop = { RUNPAGE, SERVICE };
		assertEquals(List.of(cf("", 30)), StackTraceUtils.java2cfStack(pageOnTop));
		assertEquals(List.of("/app/page.cfm:30"), StackTraceUtils.java2cfStringStack(pageOnTop));

		StackTraceElement[] factorsOnTop = { FACTOR5, FACTOR2, RUNPAGE, SERVICE };
		assertEquals(List.of(cf("", 20), cf("", 30)), StackTraceUtils.java2cfStack(factorsOnTop));
		assertEquals(List.of("/app/page.cfm:20", "/app/page.cfm:30"), StackTraceUtils.java2cfStringStack(factorsOnTop));
	}
}
