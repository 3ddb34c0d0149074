/*
 * Runs CFML pages through the shared TestServer and checks the rendered output for compound
 * assignments, expressions, try/catch/finally, functions, closures and components. body writes a
 * page and expects a 200 response. refused expects a 500 response whose body names the error. One
 * test parses with CFMLParser directly and inspects the AST. Page paths are unique under compiler/
 * because the server and its files are shared.
 */
package coldfusion.compiler;

import coldfusion.test.TestServer;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CFMLInterpreterTest {
	/**
	 * One server is shared by the test classes; pages written here remain on it.
	 */
	private static final TestServer server = TestServer.shared();

	/**
	 * The body is passed as the message, so a failed status shows the server's error page.
	 */
	private static String body(String name, String page) throws Exception {
		server.page("compiler/" + name, page);
		TestServer.Response r = server.get("/compiler/" + name);
		assertEquals(200, r.status, r.body);
		return r.body;
	}

	/** The page is refused with the named error. */
	private static void refused(String name, String page, String error) throws Exception {
		server.page("compiler/" + name, page);
		TestServer.Response r = server.get("/compiler/" + name);
		assertEquals(500, r.status);
		assertTrue(r.body.contains(error), r.body);
	}

	@Test
	void compoundAssignments() throws Exception {
		// x is 2*5=10 and y is 1+4=5. s becomes "ab" even with a // comment on the same line. z is
		// (10-3)/7=1 and m is 17%5=2.
		assertEquals("10 5 ab 1 2", body("assign.cfm", "<cfset x = 2><cfset x *= 5><cfscript>y = 1; y += 4; s = \"a\";\n"
				+ "s &= 'b'; // comment\nz = 10; z -= 3; z /= 7; m = 17; m %= 5;</cfscript><cfoutput>#x# #y# #s# #z# #m#</cfoutput>"));
	}

	@Test
	void expressionsAndBuiltInCalls() throws Exception {
		// Replace with "ALL" removes every dash, while without it only the first is replaced.
		// (1+2)*3 is 9, and "b" == "B" is true but 1 GT 2 is false. "x" & 1 joins to x1. st["K"]
		// finds the key set as k. 10 >= 9 OR x is true without x ever being defined.
		assertEquals("abc a+b-c 9 true false x1 -2 v true", body("expr.cfm", "<cfset st.k = \"v\"><cfoutput>"
				+ "#Replace(\"a-b-c\", \"-\", \"\", \"ALL\")# #Replace('a-b-c', '-', '+')# #(1 + 2) * 3# #1 LT 2 AND NOT (2 EQ 3)# "
				+ "#\"b\" == \"B\" && 1 GT 2# #\"x\" & 1# #-2# #st[\"K\"]# #10 >= 9 OR x#</cfoutput>"));
		// An unfinished expression is refused when the page is compiled.
		refused("badexpr.cfm", "<cfset x = (1 + >", "ParseException");
	}

	@Test
	void tryCatchFinally() throws Exception {
		// Traced in order: the matching catch is chosen over "other" and the finally still runs;
		// "any" with name e exposes message and detail. Catch type "my.app" matches the thrown
		// "my.app.Failure". A finally runs with no throw, and an inner finally runs before an
		// outer untyped catch. In script, the undefined nothing is caught as Expression and the
		// finally appends "!".
		assertEquals("T:my.app.Failure:boom F1 A:boom:why P ok F2 F3 outer Expression!", body("try.cfm", "<cfoutput>"
				+ "<cftry><cfthrow type=\"my.app.Failure\" message=\"boom\"><cfcatch type=\"other\">no</cfcatch>"
				+ "<cfcatch type=\"my.app.Failure\">T:#cfcatch.type#:#cfcatch.message#</cfcatch><cffinally> F1</cffinally></cftry> "
				+ "<cftry><cfthrow type=\"my.app.Failure\" message=\"boom\" detail=\"why\"><cfcatch type=\"any\" name=\"e\">A:#e.message#:#e.detail#</cfcatch></cftry> "
				+ "<cftry><cfthrow type=\"my.app.Failure\"><cfcatch type=\"my.app\">P</cfcatch></cftry> "
				+ "<cftry>ok<cffinally> F2</cffinally></cftry> "
				+ "<cftry><cftry><cfthrow type=\"x\"><cfcatch type=\"y\">no</cfcatch><cffinally>F3</cffinally></cftry>"
				+ "<cfcatch> outer</cfcatch></cftry> "
				+ "<cfscript>try { nothing; } catch (my.Error | my.Other e) { r = 1; } catch (Expression e) { r = e.type; }"
				+ " finally { r &= '!'; }</cfscript>#r#</cfoutput>"));
		// any may not appear in a catch clause that lists several types.
		refused("anycatch.cfm", "<cfscript>try { x = 1; } catch (my.Error | any e) { }</cfscript>", "DisallowedCatchClauseExceptionType");
		// The catch variable name must be a simple identifier, so a dotted name is refused.
		refused("badname.cfm", "<cftry><cfcatch name=\"a.b\"></cfcatch></cftry>", "InvalidSimpleIdentifierException");
		// A cfcatch outside any cftry is a parse error.
		refused("lonecatch.cfm", "<cfcatch></cfcatch>", "ParseException");
	}

	@Test
	void eachTryHasItsOwnThrowableName() {
		// Nested cftry nodes must get different throwable names; here the outer one is compared
		// with the first child.
		Node root = new CFMLParser("<cftry><cftry><cfcatch></cfcatch></cftry><cfcatch></cfcatch></cftry>").parse();
		ASTcftry outer = (ASTcftry) root.jjtGetChild(0);
		assertNotEquals(outer.getThrowableName(), ((ASTcftry) outer.jjtGetChild(0)).getThrowableName());
	}

	@Test
	void functions() throws Exception {
		// add(5) uses the default b of 10 and gives 15. twice is called before the cfscript that
		// defines it. Its var r stays local, so the page's r is undefined until the catch sets
		// "none". The "text" in the output="false" function is not emitted.
		assertEquals("3 15 8 none", body("func.cfm", "<cffunction name=\"add\" access=\"public\" returntype=\"numeric\" output=\"false\">"
				+ "<cfargument name=\"a\"><cfargument name=\"b\" default=\"10\">text<cfreturn a + arguments.b></cffunction>"
				+ "<cfoutput>#add(1, 2)# #add(5)# #twice(4)#</cfoutput><cfscript>function twice(n) { var r = n * 2; return r; }"
				+ "try { r; } catch (any e) { r = 'none'; }</cfscript> <cfoutput>#r#</cfoutput>"));
		refused("access.cfm", "<cffunction name=\"f\" access=\"secret\"></cffunction>", "AttributeValueNotFromListException");
		// returnFormat plain needs a simple return type, so struct is refused.
		refused("plain.cfm", "<cffunction name=\"g\" returntype=\"struct\" returnformat=\"plain\"></cffunction>",
				"returnFormat plain needs a simple returnType");
		refused("output.cfm", "<cffunction name=\"h\" output=\"maybe\"></cffunction>", "IllegalAttributeValueException");
		refused("noname.cfm", "<cffunction></cffunction>", "RequiredAttributesException");
		refused("format.cfm", "<cffunction name=\"g\" returnformat=\"xml\"></cffunction>", "AttributeValueNotFromListException");
		refused("secure.cfm", "<cffunction name=\"g\" securejson=\"maybe\"></cffunction>", "AttributeValueNotFromListException");
		// Interface methods may not be private.
		refused("iface.cfm", "<cfinterface><cffunction name=\"g\" access=\"private\"></cffunction></cfinterface>",
				"InvalidInterfaceMethodAccessException");
		// A cfargument without a name is refused.
		refused("argname.cfm", "<cffunction name=\"g\"><cfargument type=\"string\"></cffunction>", "RequiredAttributesException");
		// A function name must be a constant, not a #...# expression.
		refused("dynamic.cfm", "<cffunction name=\"#x#\"></cffunction>", "NonConstantExpressionException");
	}

	@Test
	void closures() throws Exception {
		// times reads factor when it is called, so it gives 5*4=20, not 15. The closure from
		// makeAdder keeps k=2 after makeAdder returns, so add2(5) gives 7.
		assertEquals("20 7", body("closure.cfm", "<cfscript>factor = 3; times = function(n) { return n * factor; }; factor = 4;"
				+ "function makeAdder(k) { return function(n) { return n + k; }; } add2 = makeAdder(2);</cfscript>"
				+ "<cfoutput>#times(5)# #add2(5)#</cfoutput>"));
	}

	@Test
	void components() throws Exception {
		// The file path is kept so its modification time can be changed below.
		Path cfc = server.root.resolve("compiler/comp/Person.cfc");
		server.page("compiler/comp/Person.cfc", "<cfcomponent><cfproperty name=\"firstName\" type=\"string\"><cfproperty name=\"age\">"
				+ "<cfset variables.greeting = \"Hello\"><cffunction name=\"greet\"><cfargument name=\"who\">"
				+ "<cfreturn greeting & \" \" & who></cffunction></cfcomponent>");
		String page = "<cfset p = createObject(\"component\", \"comp.Person\")><cfset q = CreateObject(\"component\", \"comp.Person\")>"
				+ "<cfset p.firstName = \"Ann\"><cfoutput>#p.greet(p.firstName)# #q.greet(\"Bob\")# "
				+ "#getMetaData(q).properties[2].name#</cfoutput>";
		// properties[2] is age, the second declared property. greet reads greeting from the
		// component's variables scope.
		assertEquals("Hello Ann Hello Bob age", body("comp.cfm", page));
		long loaded = cfc.toFile().lastModified();
		server.page("compiler/comp/Person.cfc", "<cfcomponent><cfproperty name=\"firstName\"><cfproperty name=\"age\"><cfset greeting = \"Hi\">"
				+ "<cffunction name=\"greet\"><cfargument name=\"who\"><cfreturn greeting & \" \" & who></cffunction></cfcomponent>");
		// Putting back the old timestamp makes the rewritten file look unchanged, so the cached
		// component still says Hello.
		cfc.toFile().setLastModified(loaded);
		assertTrue(body("comp.cfm", page).startsWith("Hello Ann"), "the cached component");
		// A timestamp in the future marks the file as changed, so the page reloads it and answers
		// with Hi.
		cfc.toFile().setLastModified(System.currentTimeMillis() + 5000);
		assertEquals("Hi Ann Hi Bob age", body("comp.cfm", page));
		server.page("compiler/comp/Item.cfc", "<cfcomponent><cffunction name=\"init\"><cfargument name=\"name\">"
				+ "<cfset variables.name = arguments.name><cfreturn this></cffunction>"
				+ "<cffunction name=\"label\"><cfreturn \"Item \" & name></cffunction></cfcomponent>");
		// init returns this, so label can be called on the result in the same expression.
		assertEquals("Item Cup", body("item.cfm", "<cfoutput>#createObject(\"component\", \"comp.Item\").init(\"Cup\").label()#</cfoutput>"));
		server.page("compiler/comp/Bad.cfc", "<cfcomponent><cfproperty type=\"string\"></cfcomponent>");
		// A cfproperty without a name is refused when the component is created.
		refused("bad.cfm", "<cfset b = createObject(\"component\", \"comp.Bad\")>", "ReqdAttributeException");
		server.page("compiler/comp/Blank.cfc", "<cfcomponent><cfproperty name=\" \"></cfcomponent>");
		// A blank property name is refused as well.
		refused("blank.cfm", "<cfset b = createObject(\"component\", \"comp.Blank\")>", "IllegalAttributeValueException");
		// A component that does not exist gives InvalidComponentNameException.
		refused("none.cfm", "<cfset b = createObject(\"component\", \"comp.None\")>", "InvalidComponentNameException");
	}
}
