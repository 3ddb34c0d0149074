/*
 * Writes a value as a WDDX packet, building the whole text in a StringBuilder and sending it to
 * the stream as UTF-8 in one write. write tests the value's runtime type in a fixed order, so the
 * first matching branch wins, and it recurses into queries, maps, collections and object arrays.
 * escape replaces the five XML special characters in var and field names and in string text. The
 * output is meant to be read back by WddxDeserializer's formats, for example for dates and control
 * characters.
 */
package coldfusion.wddx;

import coldfusion.sql.QueryTable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Writes a value as a WDDX 1.0 packet: structs as struct/var, arrays and lists as array, queries as recordset,
 * numbers, booleans, dates (dateTime), binary (base64), null, and anything else as its string.
 */
public class WddxSerializer {

	/**
	 * No XML declaration is written and the header is always empty; the stream is neither flushed
	 * nor closed here.
	 */
	public void serialize(Object value, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder("<wddxPacket version='1.0'><header/><data>");
		write(value, sb);
		out.write(sb.append("</data></wddxPacket>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("<null/>");
		} else if (value instanceof QueryTable) {
			QueryTable q = (QueryTable) value;
			String[] columns = q.getColumnList();
			// A query becomes one field per column, each holding that column's value for every
			// row, e.g. columns id,name with 2 rows give two fields of two values each.
			sb.append("<recordset rowCount='").append(q.getRowCount()).append("' fieldNames='").append(String.join(",", columns)).append("'>");
			// getField is called with 1-based row and column numbers, hence the offset into the
			// 0-based columns array.
			for (int c = 1; c <= columns.length; c++) {
				sb.append("<field name='").append(escape(columns[c - 1])).append("'>");
				for (int r = 1; r <= q.getRowCount(); r++)
					write(q.getField(r, c), sb);
				sb.append("</field>");
			}
			sb.append("</recordset>");
		} else if (value instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append("<var name='").append(escape(String.valueOf(e.getKey()))).append("'>");
				write(e.getValue(), sb);
				sb.append("</var>");
			}
			sb.append("</struct>");
		} else if (value instanceof Collection || value instanceof Object[]) {
			// Object[] is wrapped as a list view; byte[] is not an Object[] and so reaches the
			// binary branch, while other primitive arrays fall through to the string branch.
			Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
			sb.append("<array length='").append(items.size()).append("'>");
			for (Object item : items)
				write(item, sb);
			sb.append("</array>");
		} else if (value instanceof Number) {
			// The number's toString is written, so a Double 3 appears as 3.0.
			sb.append("<number>").append(value).append("</number>");
		} else if (value instanceof Boolean || value instanceof coldfusion.runtime.CFBoolean) {
			sb.append("<boolean value='").append(value).append("'/>");
		} else if (value instanceof Date) {
			// The date is formatted in the default time zone with its offset and whole seconds, so
			// milliseconds are dropped; a new formatter is made on each call.
			sb.append("<dateTime>").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format((Date) value)).append("</dateTime>");
		} else if (value instanceof byte[]) {
			byte[] b = (byte[]) value;
			// length is the count of raw bytes, not of base64 characters.
			sb.append("<binary length='").append(b.length).append("'>").append(Base64.getEncoder().encodeToString(b)).append("</binary>");
		} else {
			sb.append("<string>");
			// Characters below 0x20 become char elements with two uppercase hex digits, e.g. a tab
			// (9) becomes <char code='09'/>; every other character is escaped one at a time.
			for (char c : value.toString().toCharArray()) {
				if (c < 0x20)
					sb.append(String.format("<char code='%02X'/>", (int) c));
				else
					sb.append(escape(String.valueOf(c)));
			}
			sb.append("</string>");
		}
	}

	private static String escape(String s) {
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
