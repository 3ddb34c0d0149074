/*
 * Builds the argument map for a remote component call from the request, and writes the call's
 * return value back in the requested format. GetArgumentCollection deserializes an optional
 * argumentCollection parameter as JSON or WDDX. Unless a system property allows them, it rejects
 * scope names among that parameter's keys. It then layers URL fields, form fields on a POST and a
 * cfcName request attribute on top. printReturnValue picks WDDX, plain or JSON output from the
 * request, the method metadata and the application settings, and reports bad choices through the
 * nested exception types.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;
import coldfusion.xml.XmlNodeList;

import jakarta.servlet.ServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

public class FilterUtils {
	
	/**
	 * System property read through Boolean.getBoolean, so only the text "true", in any case, turns
	 * the scope-name check off.
	 */
	public static final String ARGUMENT_COLLECTION_FLAG = "coldfusion.argumentcollection.allowscopes";
    
    /**
     * Names are stored in upper case because keys are upper-cased before the lookup; for example a
     * key "Session" becomes "SESSION" and is rejected.
     */
    public static final List<String> disabledScopesForArgumentCollection = new ArrayList<String>(Arrays.asList("ARGUMENTCOLLECTION",
            "FILE", "CLIENT", "COOKIE", "CGI", "SERVER", "APPLICATION", "SESSION", "REQUEST", "CFHTTP","HTTP", "CFFILE", "LOCAL", "THIS", "THISTAG","THREAD","CFTHREAD","VARIABLES"));
	
	/**
	 * Precedence ends up as cfcName over URL over form over the deserialized collection. On a POST
	 * the URL fields are copied again after the form fields, so with collection a=1, form a=2 and
	 * URL a=3 the result holds a=3.
	 */
	public static Map GetArgumentCollection(FusionContext context) throws Throwable {
		ServletRequest request = context.request;
        // argumentCollection passed by URL?
        String attr = (String) context.pageContext
                .findAttribute("url.argumentCollection");

        // argumentCollection passed by POST?
        if (attr == null) {
            // Consulted only when the URL carries no argumentCollection, so a URL value wins over
            // a posted one.
            attr = (String) context.pageContext
                    .findAttribute("form.argumentCollection");
        }

        Struct argumentCollection;
        // A missing or blank value still yields an empty Struct, so the merges below have a map to
        // write into.
        if (attr == null || attr.trim().length() == 0) {
            // No argumentCollection - but an empty one is required to
            // complete the merge with the rest of our arguments below
            argumentCollection = new Struct();
        } else {
            // deserialize
            attr = attr.trim();
            // A leading brace after trimming selects JSON; anything else is parsed as a WDDX
            // packet, and either result is cast to Struct.
            if (attr.charAt(0) == '{') {
                argumentCollection = (Struct) JSONUtils
                        .deserializeJSON(attr);
            } else {
                argumentCollection = (Struct) WDDXDeserialize(attr);
            }
        }
        
        /* Scope names are rejected as argumentCollection keys unless the system property coldfusion.argumentcollection.allowscopes is set */
		if (!Boolean.getBoolean(ARGUMENT_COLLECTION_FLAG)) { 
			// Only keys from the deserialized collection are examined here, because URL and form
			// fields are merged afterwards. The first match stops the call, reporting the key, the
			// disabled list and the property name.
			Enumeration keys = argumentCollection.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				if (disabledScopesForArgumentCollection.contains(key.toUpperCase())) {
					throw new InvalidArgumentCollectionException(key, disabledScopesForArgumentCollection.toString(), ARGUMENT_COLLECTION_FLAG);
				}
			}
		}
		
        // Grab URL arguments
        UrlScope us = (UrlScope) context.hiddenScope.get("URL");
        if (us != null) {
            Iterator attrs = us.keys();
            while (attrs.hasNext()) {
                String attrName = (String) attrs.next();
                // Control parameters of the remote call are not passed on as arguments; the
                // comparison ignores case, so "METHOD" is skipped too.
                if (!attrName.equalsIgnoreCase("method")
                        && !attrName.equalsIgnoreCase("argumentCollection")
                        && !attrName.equalsIgnoreCase("returnFormat")) {
                    argumentCollection.put(attrName, us.get(attrName));
                }
            }
        }

        // If this is a posted form, grab FORM arguments
        if (context.getRequest().getMethod().equalsIgnoreCase("post")) {
            Iterator fields = context.formScope.keys();
            while (fields.hasNext()) {
                String fieldName = (String) fields.next();
                // Form fields skip the same control names as the URL pass, plus fieldNames.
                if (!fieldName.equalsIgnoreCase("method")
                        && !fieldName.equalsIgnoreCase("argumentCollection")
                        && !fieldName.equalsIgnoreCase("fieldNames")
                        && !fieldName.equalsIgnoreCase("returnFormat")) {
                    argumentCollection
                            .put(fieldName, context.formScope.get(fieldName));
                }
            }

            // also add URL arguments to the form
            Object obj = context.hiddenScope.get("URL");
            // Copied after the form fields so that a URL value replaces a form value of the same
            // name; unlike the earlier URL pass, this one also skips fieldNames.
            if (obj instanceof UrlScope) {
                UrlScope url = (UrlScope) obj;
                Iterator urlfields = url.keys();
                while (urlfields.hasNext()) {
                    String fieldName = (String) urlfields.next();

                    if (!fieldName.equalsIgnoreCase("method")
                            && !fieldName.equalsIgnoreCase("argumentCollection")
                            && !fieldName.equalsIgnoreCase("fieldNames")
                            && !fieldName.equalsIgnoreCase("returnFormat")) {
                        argumentCollection.put(fieldName, url.get(fieldName));
                    }
                }
            }
        }

        // a cfc name set as request attribute is passed on as the "name" argument
        String cfcName = (String) request.getAttribute("cfcName");
        // Set last, so it overrides any "name" argument from the URL, the form or the collection.
        if (cfcName != null) {
            argumentCollection.put("name", cfcName);
        }
        return argumentCollection;
	}
	
	/**
	 * Serializes into a byte buffer and decodes those bytes as UTF-8 to build the returned string.
	 */
	public static String WDDXSerialize(Object obj) throws Throwable
    {
        WddxSerializer ws = new WddxSerializer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ws.serialize(obj, out);
        return out.toString("UTF8");
    }

	/**
	 * Parses the packet from an in-memory reader wrapped in a SAX InputSource; malformed input
	 * surfaces as whatever the deserializer throws.
	 */
	public static Object WDDXDeserialize(String str) throws Throwable
    {
        WddxDeserializer deserializer = new WddxDeserializer();
        InputSource source = new InputSource(new StringReader(str));
        return deserializer.deserialize(source);
    }
	
	/**
	 * Writes nothing when returnValue is null. The format comes from url.returnFormat, then
	 * form.returnFormat, then the method metadata, and is trimmed; JSON output also depends on
	 * queryFormat and on a secureJSON metadata entry.
	 */
	public static void printReturnValue(Object returnValue, NeoPageContext pageContext, FusionContext context, TemplateProxy tp, String method, Map methodMetadata) throws Throwable
	{
		if (returnValue != null)
		{
			PrintWriter out = context.response.getWriter();

			String returnFormat = (String) pageContext
					.findAttribute("url.returnFormat");
			if (returnFormat == null)
				returnFormat = (String) pageContext
						.findAttribute("form.returnFormat");

			// Only a format supplied by the request goes through crossSiteProtectString; a format
			// from the metadata is used as declared.
			if (returnFormat != null)
                returnFormat = ServiceFactory.getSecurityService().crossSiteProtectString(returnFormat);
            else {
                returnFormat = (methodMetadata != null) ? (String) methodMetadata.get("returnFormat") : null;
            }

			// without a return format the value is returned as wddx
			returnFormat = (returnFormat == null) ? null : returnFormat.trim();
			// No format, or "wddx" in any case, gives WDDX, except that an XmlNodeList is written
			// as its text with a text/xml content type.
			if (returnFormat == null
					|| (returnFormat != null && returnFormat
							.equalsIgnoreCase("wddx")))
			{
				if (returnValue instanceof XmlNodeList)
				{
					pageContext.getResponse().setContentType("text/xml");
					out.print(returnValue.toString());
				}
				else
					out.print(WDDXSerialize(returnValue));
			}
			else
			{
				if (returnFormat.equalsIgnoreCase("plain"))
				{
					// Plain output accepts only scalar-like values and XML node lists, printed
					// through toString; a Struct, for example, raises
					// InvalidPlainReturnFormatTypeException.
					if ((returnValue instanceof String)
							|| (returnValue instanceof Number)
							|| (returnValue instanceof Boolean)
							|| (returnValue instanceof CFBoolean)
							|| (returnValue instanceof Date)
							|| (returnValue instanceof XmlNodeList))
					{
						out.print(returnValue);
					}
					else
					{
						throw new InvalidPlainReturnFormatTypeException();
					}
				}
				else if (returnFormat.equalsIgnoreCase("json"))
				{

					String queryFormat = (String) pageContext
							.findAttribute("url.queryFormat");
					if (queryFormat == null)
						queryFormat = (String) pageContext
								.findAttribute("form.queryFormat");
					String serializeQueryByColumns = null;
					// An explicit queryFormat must be column, row or struct in any case, and is
					// normalized to lower case; any other value, e.g. "rows", throws.
					if (queryFormat != null)
					{
						queryFormat = queryFormat.trim();
						if (queryFormat.equalsIgnoreCase("column"))
							serializeQueryByColumns = "column";
						else if (queryFormat.equalsIgnoreCase("row"))
							serializeQueryByColumns = "row";
						else if (queryFormat.equalsIgnoreCase("struct"))
							serializeQueryByColumns = "struct";
						else
							throw new InvalidQueryFormatException(queryFormat);
					}

					// With no request value, the application's serializeQueryFormat setting
					// applies, or "row" when no application scope is found for the current
					// application name.
					if (serializeQueryByColumns == null)
					{
						ApplicationScope appScope = ApplicationScopeTracker
								.getApplicationScope(FusionContext.getCurrent()
										.getApplicationName());

						if (appScope == null)
							serializeQueryByColumns = "row";
						else
							serializeQueryByColumns = appScope
									.getApplicationSettings()
									.getSerializeQueryFormat();
					}

					// Without secureJSON, a value that JSONUtils.isJSON accepts is written as is
					// through checkForDouble rather than serialized a second time.
					String json = null;
                    Object sjObj = (methodMetadata != null) ? methodMetadata.get("secureJSON") : null;
					// A secureJSON entry in the metadata forces serialization with that flag, even
					// when the value is already a JSON string.
					if (sjObj != null)
					{
						boolean isSecureJSON = Cast._boolean(sjObj);
						json = JSONUtils.serializeJSON(returnValue,
								serializeQueryByColumns, isSecureJSON);
					}
					else
					{
						// see if json data was returned as string
						// check if json string is valid
						if (JSONUtils.isJSON(returnValue))
							json = checkForDouble(returnValue);
						else
							// if json string is invalid, get the json data by
							// serializing the returnvalue
							json = JSONUtils.serializeJSON(returnValue,
									serializeQueryByColumns);
					}
					out.print(json);
				}
				else
				{
					// Any format other than wddx, plain or json, e.g. "xml", ends here.
					throw new InvalidReturnFormatException(returnFormat);
				}
			}
		}
	}

	  /**
	   * A Double is printed with Double.toString only when the system property json.numberasdouble
	   * is "true" in any case, so 5.0 stays "5.0". Every other value, and any Double when the
	   * property is unset, goes through Cast._String.
	   */
	  private static String checkForDouble(Object returnValue)
	  {
	    boolean isNumber = returnValue instanceof Double;
	    if ((isNumber) && (System.getProperty("json.numberasdouble", "false").equalsIgnoreCase("true")))
	      return returnValue.toString();
	    return Cast._String(returnValue);
	  }

	/**
	 * Holds the rejected format HTML-encoded because it can originate in the request.
	 */
	public static class InvalidReturnFormatException extends NeoException
	{
		public String	returnFormat;

		public InvalidReturnFormatException(String returnFormat)
		{
			this.returnFormat = CFPage.EncodeForHTML(returnFormat);
		}
	}

	public static class InvalidPlainReturnFormatTypeException extends NeoException
	{

	}

	/**
	 * queryFormat comes from the URL or form, so it is stored HTML-encoded.
	 */
	public static class InvalidQueryFormatException extends NeoException
	{
		public String	queryFormat;

		public InvalidQueryFormatException(String queryFormat)
		{
			this.queryFormat = CFPage.EncodeForHTML(queryFormat);
		}
	}
	
	/**
	 * Carries the offending key, the disabled names as one list string and the system property
	 * that lifts the check.
	 */
	public static class InvalidArgumentCollectionException extends NeoException {
		public String disabledScope;
		public String allScopes;
		public String jvmFlag;
		
		public InvalidArgumentCollectionException(String disabledScope, String allScopes, String jvmFlag) {
			this.disabledScope = disabledScope;
			this.allScopes = allScopes;
			this.jvmFlag = jvmFlag;
		}
	}
}
