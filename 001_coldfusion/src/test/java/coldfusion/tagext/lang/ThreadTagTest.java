/*
 * Tests cfthread's run, join, sleep, interrupt and terminate actions and their attribute checks
 * through pages under thread/ on the shared server. staticEntryPointsOfTheThreadFunctions drives
 * ThreadTag's static functions and the tag object directly, on a page context the test builds and
 * makes current. Expected errors name threads in upper case and accept trimmed names in either
 * case. body asserts status 200 and trims the output, and refused asserts status 500 and the given
 * error text.
 */
package coldfusion.tagext.lang;

import coldfusion.compiler.CFMLPage;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.test.TestServer;
import coldfusion.thread.ThreadConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadTagTest {
	private static final TestServer server = TestServer.shared();

	private static TestServer.Response page(String name, String text) throws Exception {
		server.page("thread/" + name, text);
		return server.get("/thread/" + name);
	}

	private static String body(String name, String text) throws Exception {
		TestServer.Response r = page(name, text);
		assertEquals(200, r.status, r.body);
		return r.body.trim();
	}

	private static void refused(String name, String text, String error) throws Exception {
		TestServer.Response r = page(name, text);
		assertEquals(500, r.status, r.body);
		assertTrue(r.body.contains(error), r.body);
	}

	@Test
	void runsTheBodyOnAnotherThreadWithItsAttributes() throws Exception {
		// 13 is x * 2 + y = 5 * 2 + 3. Changing st.y to 9 after the thread starts has no effect,
		// and the body text hidden never reaches the page. Thread code reads and writes the page's
		// variables scope.
		assertEquals("13 PAGE", body("run.cfm", "<cfset page = \"PAGE\"><cfset st.y = 3><cfthread name=\"t1\" x=\"5\" "
				+ "attributeCollection=\"#st#\" priority=\"high\">hidden<cfthread action=\"sleep\" duration=\"50\"/>"
				+ "<cfset variables.r = attributes.x * 2 + attributes.y><cfset variables.t = page></cfthread><cfset st.y = 9>"
				+ "<cfthread action=\"join\" name=\"t1\"/><cfoutput>#r# #t#</cfoutput>"));
		// Names clash regardless of case, so d and D count as duplicates.
		refused("dup.cfm", "<cfthread name=\"d\"></cfthread><cfthread name=\"D\"></cfthread>", "DuplicateThreadNameException");
		// A comma in a run name is rejected.
		refused("list.cfm", "<cfthread name=\"a,b\"></cfthread>", "InvalidThreadNameException");
		// A cfthread inside a running thread fails, and the thread catches that failure in its own
		// body.
		assertEquals("ChildThreadNotAllowedException: thread=C", body("child.cfm", "<cfthread name=\"p\"><cftry><cfthread name=\"c\">"
				+ "</cfthread><cfcatch><cfset variables.e = cfcatch.message></cfcatch></cftry></cfthread><cfthread action=\"join\" name=\"p\"/>"
				+ "<cfoutput>#e#</cfoutput>"));
	}

	@Test
	void joinsOneAListAllAndWithATimeout() throws Exception {
		String sleepThen = "<cfthread action=\"sleep\" duration=\"100\"/><cfset variables.";
		// A join list trims the spaces around each name and ignores case.
		assertEquals("123", body("join.cfm", "<cfthread name=\"a\">" + sleepThen + "a = 1></cfthread><cfthread name=\"b\">"
				+ sleepThen + "b = 2></cfthread><cfthread name=\"c\">" + sleepThen + "c = 3></cfthread>"
				+ "<cfthread action=\"join\" name=\"a\"/><cfthread action=\"join\" name=\" B , c \"/><cfoutput>#a##b##c#</cfoutput>"));
		// Join without a name waits for every thread; b also joins a itself before setting b.
		assertEquals("45", body("joinall.cfm", "<cfthread name=\"a\">" + sleepThen + "a = 4></cfthread><cfthread name=\"b\">"
				+ "<cfthread action=\"join\" name=\"a\"/><cfset variables.b = 5></cfthread><cfthread action=\"join\"/>"
				+ "<cfoutput>#a##b#</cfoutput>"));
		long start = System.currentTimeMillis();
		// The 200 ms join timeout returns long before the 3000 ms sleeps end, so done is still
		// undefined and the catch prints none.
		assertEquals("none", body("timeout.cfm", "<cfthread name=\"s1\"><cfthread action=\"sleep\" duration=\"3000\"/></cfthread>"
				+ "<cfthread name=\"s2\"><cfthread action=\"sleep\" duration=\"3000\"/><cfset variables.done = 1></cfthread>"
				+ "<cfthread action=\"join\" name=\"s1,s2\" timeout=\"200\"/><cftry><cfoutput>#done#</cfoutput><cfcatch>none</cfcatch></cftry>"));
		assertTrue(System.currentTimeMillis() - start < 2000);
		refused("missing.cfm", "<cfthread action=\"join\" name=\"nope\"/>", "ThreadNotFoundException: thread=NOPE, action=join");
		// A thread that joins itself gets SelfJoinException.
		assertTrue(body("self.cfm", "<cfthread name=\"me\"><cftry><cfthread action=\"join\" name=\"me\"/><cfcatch>"
				+ "<cfset variables.e = cfcatch.message></cfcatch></cftry></cfthread><cfthread action=\"join\" name=\"me\"/>"
				+ "<cfoutput>#e#</cfoutput>").contains("SelfJoinException"));
	}

	@Test
	void sleepsForTheDuration() throws Exception {
		long start = System.currentTimeMillis();
		assertEquals("awake", body("sleep.cfm", "<cfthread action=\"sleep\" duration=\"50\"/>awake"));
		assertTrue(System.currentTimeMillis() - start >= 50);
	}

	@Test
	void interruptEndsASleepingThread() throws Exception {
		long start = System.currentTimeMillis();
		// Interrupt wakes the 5000 ms sleep early, and cfcatch.type reports the exception type.
		assertEquals("com.adobe.coldfusion.ThreadInterruptedException", body("interrupt.cfm", "<cfthread name=\"z\"><cftry>"
				+ "<cfthread action=\"sleep\" duration=\"5000\"/><cfcatch><cfset variables.z = cfcatch.type></cfcatch></cftry>"
				+ "</cfthread><cfthread action=\"interrupt\" name=\"z\"/><cfthread action=\"join\" name=\"z\"/><cfoutput>#z#</cfoutput>"));
		assertTrue(System.currentTimeMillis() - start < 4000);
		refused("nointerrupt.cfm", "<cfthread action=\"interrupt\" name=\"ghost\"/>", "ThreadNotFoundException");
	}

	@Test
	void terminateIsRefused() throws Exception {
		refused("terminate.cfm", "<cfthread name=\"k\"></cfthread><cfthread action=\"terminate\" name=\"k\"/>",
				"MethodUnsupportedException: method=threadTerminate");
	}

	/** The thread functions run in the request's context, as a page's built-in calls would. */
	@Test
	void staticEntryPointsOfTheThreadFunctions(@TempDir Path dir) throws Throwable {
		Path file = dir.resolve("functions.cfm");
		Files.writeString(file, "<cfthread name=\"w\"><cfthread action=\"sleep\" duration=\"5000\"/></cfthread>");
		// The context, page context and page are wired to one another, and the context is made
		// current for this thread until the finally block restores the previous one.
		FusionContext fc = new FusionContext();
		NeoPageContext pc = new NeoPageContext(null, null, null, fc);
		fc.pageContext = pc;
		CFMLPage page = new CFMLPage(file.toFile());
		page.pageContext = pc;
		pc.page = page;
		FusionContext previous = FusionContext.setCurrent(fc);
		try {
			// Running the page starts thread w in a 5000 ms sleep.
			page.runPage();
			assertFalse(ThreadTag.isInterrupted(" w "));
			// interrupted() called outside a cfthread throws.
			assertThrows(ThreadTag.InvalidCFThreadException.class, ThreadTag::interrupted);
			ThreadTag.interruptThread("W");
			assertTrue(ThreadTag.isInterrupted("w"));
			long start = System.currentTimeMillis();
			// A blank name joins every thread, and timeout 0 sets no limit. The join still ends
			// well before 5 s because the interrupt cut w's sleep short, which leaves w
			// TERMINATED.
			ThreadTag.threadJoin(" ", 0);
			assertTrue(System.currentTimeMillis() - start < 4000);
			assertEquals(ThreadConstants.TERMINATED, fc.getUserThreadTask("W").getStatus());
			assertThrows(ThreadTag.ThreadNotFoundException.class, () -> ThreadTag.isInterrupted("other"));

			// in a thread, interrupted() tells of the interruption once
			boolean[] seen = new boolean[2];
			pc.getVariableScope().put("body", new UDFMethod() {
				public Object runFunction(LocalScope local, Object instance, CFPage p, ArgumentCollection args) {
					// Polls until the interrupt is seen, then asks once more. The second answer is
					// false, so interrupted() reports an interruption only once.
					while (!(seen[0] = ThreadTag.interrupted()))
						Thread.onSpinWait();
					seen[1] = ThreadTag.interrupted();
					return null;
				}
			});
			ThreadTag tag = new ThreadTag();
			tag.setPageContext(pc);
			tag.setName("q");
			tag.setFunctionName("body");
			// The tag runs as cfthread name q with the body function. After doEndTag, thread q can
			// be found by interruptThread.
			assertEquals(ThreadTag.EVAL_BODY_BUFFERED, tag.doStartTag());
			tag.doEndTag();
			ThreadTag.interruptThread("q");
			ThreadTag.threadJoin("q", 3000);
			assertTrue(seen[0] && !seen[1]);
			// The function returns normally after seeing the interrupt, so q ends COMPLETED, not
			// TERMINATED.
			assertEquals(ThreadConstants.COMPLETED, fc.getUserThreadTask("Q").getStatus());
		} finally {
			FusionContext.setCurrent(previous);
		}
	}

	@Test
	void attributeRulesOfEachAction() throws Exception {
		// The timeout attribute is refused on the run action.
		refused("runtimeout.cfm", "<cfthread name=\"r\" timeout=\"5\"></cfthread>", "InvalidRunActionAttributeException");
		refused("sleepname.cfm", "<cfthread action=\"sleep\" name=\"s\" duration=\"5\"/>", "InvalidSleepActionAttributeException");
		refused("joinduration.cfm", "<cfthread action=\"join\" duration=\"5\"/>", "InvalidJoinActionAttributeException");
		refused("terminatepriority.cfm", "<cfthread action=\"terminate\" name=\"t\" priority=\"low\"/>",
				"InvalidTerminateActionAttributeException");
		refused("priority.cfm", "<cfthread name=\"p\" priority=\"urgent\"></cfthread>", "InvalidPriorityException: priority=urgent");
		TestServer.Response blank = page("blank.cfm", "<cfthread name=\"  \"></cfthread>");
		// A name made only of spaces counts as empty.
		assertTrue(blank.body.contains("InvalidThreadNameException") && blank.body.contains("A thread name must not be empty."), blank.body);
	}
}
