/*
 * Tests SerializationUtil's Serialize and Deserialize: round trips through JSON and XML, the exact
 * XML form, query round trips, the secure-JSON prefix taken from the current FusionContext, and
 * the exceptions for unknown types and malformed input.
 */
package coldfusion.cloud.util;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.sql.QueryTable;

import java.util.List;

import org.junit.jupiter.api.Test;

class SerializationUtilTest {

	@Test
	void roundTripsAStructWithAnArray() throws Exception {
		Struct value = new Struct();
		value.put("name", "a<b & \"c\"");
		value.put("items", new Array(List.of(1, 2.5, "x", true)));
		value.put("nested", new Struct());
		// The type names " json " and "XML" show that the type is matched after trimming and
		// without regard to case.
		for (String type : new String[] { " json ", "XML" }) {
			String text = SerializationUtil.Serialize(value, type, false);
			// The serialized text is passed as the assertion message, so a failure shows it.
			assertEquals(value, SerializationUtil.Deserialize(text, type, false), text);
		}
		// Unlike WDDX, this XML uses field elements with double-quoted names, wraps each array
		// element in item and writes no length.
		assertEquals("<struct><field name=\"k\"><array><item><number>7</number></item></array></field></struct>",
				SerializationUtil.Serialize(new Struct(java.util.Map.of("k", List.of(7))), "xml", false));
		QueryTable q = new QueryTable(new String[] { "id", "name" }, null);
		q.addRow(new Object[] { 1, "Ann" });
		// The two deserialized queries are compared, not the serialized texts, since their formats
		// differ.
		assertEquals(SerializationUtil.Deserialize(SerializationUtil.Serialize(q, "JSON", false), "JSON", false),
				SerializationUtil.Deserialize(SerializationUtil.Serialize(q, "XML", false), "XML", false));
	}

	@Test
	void secureJsonOfTheRequestGetsThePrefix() throws Exception {
		FusionContext fc = new FusionContext();
		fc.secureJSON = true;
		// The context is current only for this call, and the finally block clears it so that
		// secureJSON does not leak into other tests.
		FusionContext.setCurrent(fc);
		try {
			assertEquals("//[1]", SerializationUtil.Serialize(List.of(1), "JSON", false));
		} finally {
			FusionContext.setCurrent(null);
		}
	}

	@Test
	void errors() {
		assertEquals("YAML", assertThrows(CFPage.TypeNotSupportedException.class,
				() -> SerializationUtil.Serialize("x", "YAML", false)).type);
		// A null type is refused the same way as an unknown one.
		assertThrows(CFPage.TypeNotSupportedException.class, () -> SerializationUtil.Deserialize("x", null, false));
		assertThrows(SerializationException.class, () -> SerializationUtil.Deserialize("<struct>", "XML", false));
	}
}
