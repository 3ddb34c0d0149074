/*
 * Converts the language's values to and from JSON text through Jackson's tree model. Serializing
 * first builds a JsonNode with toNode, which walks maps, collections, arrays and query tables
 * recursively and picks a node type for each value; the tree's toString then gives the text.
 * Parsing reads a tree with the shared ObjectMapper, and fromNode rebuilds Struct, Array and boxed
 * scalar values from it. The overloads taking useCustomSerializer first try the current request's
 * application serializer, found through FusionContext, and fall back to the built-in path.
 */
package coldfusion.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.provider.SerializerProxyWrapper;
import coldfusion.sql.QueryTable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** JSON of the language's values: structs become objects, arrays and lists become arrays. */
public class JSONUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String serializeJSON(Object value) {
		return toNode(value).toString();
	}

	/** A query is written by queryFormat: "row" (COLUMNS and DATA rows), "column" (ROWCOUNT, COLUMNS, DATA by column) or "struct" (an array of row objects). */
	public static String serializeJSON(Object value, String queryFormat) {
		return serializeJSON(value, queryFormat, false);
	}

	public static String serializeJSON(Object value, String queryFormat, boolean secure) {
		String json = toNode(value, queryFormat).toString();
		// The prefix is added to the finished text, so [1] becomes //[1].
		return secure ? "//" + json : json;
	}

	/** Whether the value is a string of valid JSON. */
	public static boolean isJSON(Object value) {
		if (!(value instanceof String))
			return false;
		try {
			// Only the parse matters: the tree is dropped, and any processing error means the text
			// is not JSON.
			MAPPER.readTree((String) value);
			return true;
		} catch (JsonProcessingException e) {
			return false;
		}
	}

	public static Object deserializeJSON(String json) {
		try {
			return fromNode(MAPPER.readTree(json));
		} catch (JsonProcessingException | IllegalArgumentException e) {
			// Parse errors and IllegalArgumentException both become a JSONParseException that
			// keeps the input text.
			throw new JSONParseException(json);
		}
	}

	/** secure puts "//" before the text; with useCustomSerializer, the application's serializer writes it if it can. */
	public static String serializeJSON(Object value, Boolean queryFormat, boolean secure, boolean useCustomSerializer) {
		SerializerProxyWrapper custom = useCustomSerializer ? getSerializerProxy() : null;
		// The custom serializer is used only when one exists and says it handles "JSON"; the
		// secure prefix applies to either result.
		String json = custom != null && custom.canSerialize("JSON") ? custom.serialize(value, "JSON") : serializeJSON(value);
		return secure ? "//" + json : json;
	}

	public static Object deserializeJSON(String json, Boolean strictMapping, boolean useCustomSerializer) {
		SerializerProxyWrapper custom = useCustomSerializer ? getSerializerProxy() : null;
		// Falls back to the built-in parser when there is no custom serializer or it cannot read
		// "JSON".
		return custom != null && custom.canDeSerialize("JSON") ? custom.deserialize(json, "JSON", null) : deserializeJSON(json);
	}

	/** The custom serializer of the current request's application, or null. */
	public static SerializerProxyWrapper getSerializerProxy() {
		FusionContext fc = FusionContext.getCurrent();
		// Null outside a request, when no current FusionContext is set.
		return fc == null ? null : fc.serializerProxy;
	}

	static JsonNode toNode(Object value) {
		// Queries reached without a format, including queries nested as values, use the row
		// layout.
		return toNode(value, "row");
	}

	private static JsonNode toNode(Object value, String queryFormat) {
		JsonNodeFactory f = JsonNodeFactory.instance;
		if (value == null)
			return f.nullNode();
		if (value instanceof QueryTable)
			return query((QueryTable) value, queryFormat);
		if (value instanceof Map) {
			ObjectNode o = f.objectNode();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				o.set(String.valueOf(e.getKey()), toNode(e.getValue(), queryFormat));
			return o;
		}
		if (value instanceof Collection || value instanceof Object[]) {
			ArrayNode a = f.arrayNode();
			Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
			for (Object item : items)
				a.add(toNode(item, queryFormat));
			return a;
		}
		if (value instanceof Boolean)
			return f.booleanNode((Boolean) value);
		// Integral box types are written exactly as long numbers.
		if (value instanceof Integer || value instanceof Long || value instanceof Short)
			return f.numberNode(((Number) value).longValue());
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// A whole double below 1e15 in magnitude loses its fraction: 3.0 is written as 3,
			// while 2.5 and 1e20 stay doubles.
			return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? f.numberNode((long) d) : f.numberNode(d);
		}
		// Every other value, dates included, is written as the text of its toString.
		return f.textNode(value.toString());
	}

	private static JsonNode query(QueryTable q, String queryFormat) {
		JsonNodeFactory f = JsonNodeFactory.instance;
		String[] columns = q.getColumnList();
		ArrayNode rows = f.arrayNode();
		ObjectNode byColumn = f.objectNode();
		// Query rows and columns are 1-based; the column-keyed layout is built every time, though
		// only the "column" format uses it.
		for (int c = 1; c <= columns.length; c++) {
			ArrayNode column = byColumn.putArray(columns[c - 1]);
			for (int r = 1; r <= q.getRowCount(); r++)
				column.add(toNode(q.getField(r, c)));
		}
		for (int r = 1; r <= q.getRowCount(); r++) {
			ArrayNode row = f.arrayNode();
			ObjectNode struct = f.objectNode();
			for (int c = 1; c <= columns.length; c++) {
				row.add(toNode(q.getField(r, c)));
				struct.set(columns[c - 1], toNode(q.getField(r, c)));
			}
			// In struct format each row is an object keyed by column name; in the others it is an
			// array in column order.
			rows.add("struct".equalsIgnoreCase(queryFormat) ? struct : row);
		}
		if ("struct".equalsIgnoreCase(queryFormat))
			return rows;
		ObjectNode o = f.objectNode();
		if ("column".equalsIgnoreCase(queryFormat))
			o.put("ROWCOUNT", q.getRowCount());
		ArrayNode names = o.putArray("COLUMNS");
		for (String c : columns)
			names.add(c);
		o.set("DATA", "column".equalsIgnoreCase(queryFormat) ? byColumn : rows);
		return o;
	}

	static Object fromNode(JsonNode node) {
		if (node == null || node.isNull())
			return null;
		if (node.isObject()) {
			Struct s = new Struct();
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				s.put(e.getKey(), fromNode(e.getValue()));
			}
			return s;
		}
		if (node.isArray()) {
			Array a = new Array();
			for (JsonNode item : node)
				a.add(fromNode(item));
			return a;
		}
		if (node.isBoolean())
			return node.booleanValue();
		if (node.isIntegralNumber())
			return node.canConvertToInt() ? (Object) node.intValue() : (Object) node.longValue();
		if (node.isNumber())
			return node.doubleValue();
		// Strings, and any other node kind, come back as text.
		return node.asText();
	}

	/** Text that is not JSON. */
	public static class JSONParseException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		/**
		 * NeoException builds the message from this public field, as "JSONParseException: json="
		 * followed by the text.
		 */
		public String json;

		public JSONParseException(String json) {
			this.json = json;
		}
	}
}
