/*
 * Checks cftimer output against two system properties that turn debugging and timer reporting on.
 * The server shares this JVM, so setting the properties between requests changes what pages print.
 * off() clears both after every test so no setting carries over to the next one.
 */
package coldfusion.tagext.lang;

import coldfusion.server.ServiceFactory;
import coldfusion.test.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimerTagTest {
	private static final TestServer server = TestServer.shared();

	private static String page(String text) throws Exception {
		server.page("timer.cfm", text);
		return server.get("/timer.cfm").body;
	}

	private static void debugging(boolean on) {
		System.setProperty("coldfusion.debugging.enabled", String.valueOf(on));
		System.setProperty("coldfusion.debugging.timer", String.valueOf(on));
	}

	@AfterEach
	void off() {
		System.clearProperty("coldfusion.debugging.enabled");
		System.clearProperty("coldfusion.debugging.timer");
	}

	@Test
	void eachTypeReportsWithDebuggingAndTimerOn() throws Exception {
		debugging(true);
		// inline appends "label: Nms" after the body, so the output is "bodyt1:" followed by
		// digits and "ms". Comment wraps the same text in an HTML comment. Comment and OUTLINE
		// show that the type is matched without regard to case.
		assertTrue(page("<cftimer type=\"inline\" label=\"t1\">body</cftimer>").matches("bodyt1: \\d+ms"));
		assertTrue(page("<cftimer type=\"Comment\" label=\"t2\">body</cftimer>").matches("body<!-- t2: \\d+ms -->"));
		String outline = page("<cftimer type=\"OUTLINE\" label=\"t3\">body</cftimer>");
		assertTrue(outline.startsWith("<fieldset class='cftimer'>") && outline.contains("</legend>\nbody<script")
				&& outline.contains("'t3: ") && outline.endsWith("</fieldset>\n"), outline);
		// Without a type only the body is printed. The timing goes to the debugger as an event of
		// type CFTimer, with the label as its message and end time not before start time.
		assertEquals("body", page("<cftimer label=\"t4\">body</cftimer>"));
		Map<String, Object> last = ServiceFactory.getDebuggingService().getDebugger().getEvents().stream()
				.filter(e -> "t4".equals(e.get("message"))).findFirst().orElseThrow();
		assertEquals("CFTimer", last.get("type"));
		assertTrue((Long) last.get("endtime") >= (Long) last.get("starttime"));
	}

	@Test
	void bodyShowsWithDebuggingOrTimerOff() throws Exception {
		// With both properties unset, and then with only debugging on, inline prints the body
		// alone, so both switches are needed for the timing to appear.
		assertEquals("body", page("<cftimer type=\"inline\">body</cftimer>"));
		System.setProperty("coldfusion.debugging.enabled", "true");
		assertEquals("body", page("<cftimer type=\"inline\">body</cftimer>"));
	}

	@Test
	void unknownTypeRefused() throws Exception {
		assertTrue(page("<cftimer type=\"loud\">body</cftimer>").contains("IllegalSwitchValueException"));
	}
}
