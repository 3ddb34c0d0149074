package coldfusion.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Page base with the language's built-in functions as public static methods. */
public abstract class CFPage extends CfJspPage implements Cloneable {
	/** The page context the page runs on. */
	public NeoPageContext pageContext;
	/** The page's file. */
	protected String pagePath;

	public String getPagePath() {
		return pagePath;
	}

	/** Gives the page a page context of its own variables within the request of the given page context. */
	public void initialize(NeoPageContext top, Object unused) {
		pageContext = new NeoPageContext(top);
		pageContext.page = this;
	}

	/** A copy of this page: the same code, the fields copied. */
	public Object _clone() {
		try {
			return clone();
		} catch (CloneNotSupportedException e) {
			throw new coldfusion.util.RuntimeWrapper(e);
		}
	}

	/** Releases the tag handlers the page keeps; a page of this server keeps none, each tag is released after it runs. */
	public void releaseTags(boolean force) {
	}

	public static String Replace(String s, String find, String replacement) {
		return Replace(s, find, replacement, "ONE");
	}

	/**
	 * Replaces the first (scope "ONE") or every (scope "ALL") occurrence of find in s, matching case.
	 */
	public static String Replace(String s, String find, String replacement, String scope) {
		if (find.isEmpty())
			return s;
		return "ALL".equalsIgnoreCase(scope) ? s.replace(find, replacement) : s.replaceFirst(java.util.regex.Pattern.quote(find), java.util.regex.Matcher.quoteReplacement(replacement));
	}

	/** A new instance of the named component (type "component"), from the component cache. */
	public static Object CreateObject(String type, String name) throws Throwable {
		if (!"component".equalsIgnoreCase(type))
			throw new UnsupportedObjectTypeException(type);
		NeoPageContext pc = coldfusion.filter.FusionContext.getCurrent().pageContext;
		TemplateProxy template = ComponentTemplateProxyCache.getInstance().getTemplateProxyFromPath(name, pc, null);
		return TemplateProxyFactory.resolveName(template, pc, new java.io.File(template.page.getPagePath()), template.fullName, true, null, null, false);
	}

	/**
	 * Sets the response of the running REST function: a struct of status, headers (a struct) and content, sent in
	 * place of the function's return value.
	 */
	public static void RestSetResponse(java.util.Map response) {
		coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
		fc.setRestCustomResponse(response);
		fc.setCustomRestResponse(true);
	}

	/** The metadata of a component instance: its name, path and properties. */
	public static Struct GetMetaData(TemplateProxy component) {
		return component.metadata;
	}

	/** CreateObject is asked for a kind of object this server does not make. */
	public static class UnsupportedObjectTypeException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String type;

		public UnsupportedObjectTypeException(String type) {
			this.type = type;
		}
	}
	private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	/** True for a number, or a string that reads as a decimal number (surrounding blanks aside). */
	public static boolean IsNumeric(Object o) {
		return o instanceof Number || o instanceof String && NUMBER.matcher(((String) o).trim()).matches();
	}

	public static String EncodeForHTML(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#x27;"); break;
			case '/': sb.append("&#x2f;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A serialization type that is neither XML nor JSON nor handled by a custom serializer. */
	public static class TypeNotSupportedException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String type;

		public TypeNotSupportedException(String type) {
			this.type = type;
		}
	}

	/** True for a value that converts to a boolean: a boolean, a number, or yes/no/true/false or a numeric string. */
	public static boolean IsBoolean(Object o) {
		try {
			Cast._boolean(o);
			return true;
		} catch (ExpressionException e) {
			return false;
		}
	}

	/** True for a query: the language's own or any custom-tag query. */
	public static boolean IsQuery(Object value) {
		return value instanceof com.cydarex.cfx.Query;
	}

	/** The elements of a comma list, as the language's array. */
	public static Array ListToArray(String list) {
		return new Array(ListFunc.ListToArray(list, ","));
	}

	public static int ListLen(String list, String delimiters) {
		return ListFunc.ListToArray(list, delimiters).size();
	}

	/** Replaces each element of the first comma list by the element at the same place in the second (or by nothing). */
	public static String ReplaceList(String s, String fromList, String toList) {
		List<String> from = ListFunc.ListToArray(fromList, ","), to = ListFunc.ListToArray(toList, ",");
		for (int i = 0; i < from.size(); i++)
			s = s.replace(from.get(i), i < to.size() ? to.get(i) : "");
		return s;
	}

	/** The element at a position counted from 1; IndexOutOfBoundsException past the end. */
	public static String ListGetAt(String list, int position, String delimiters) {
		return ListFunc.ListToArray(list, delimiters).get(position - 1);
	}

	/** The keyed hash of the message's UTF-8 bytes as upper-case hex; algorithm names a JCA Mac such as HMACSHA256. */
	public static String HMac(Object message, String key, String algorithm) throws IOException {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
			return HexFormat.of().withUpperCase().formatHex(mac.doFinal(Cast._String(message).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
