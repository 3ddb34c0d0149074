/*
 * Serializes objects to strings and back for a named format. XML and JSON go to the runtime's
 * built-in utilities, and any other format goes to the registered custom serializer proxy. Both
 * methods report start and end events to the request monitor around the work. Format names are
 * matched after trimming and ignoring case, so " json " selects JSON. A custom format is tried
 * only when useCustomSerializer is true, and it must first pass the proxy's canSerialize or
 * canDeSerialize check; a failure there is reported as an unsupported type.
 */
package coldfusion.cloud.util;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.XMLizerUtils;
import coldfusion.runtime.provider.SerializerProxyWrapper;
import coldfusion.runtime.xml.SerializationException;

public class SerializationUtil {

    public static String Serialize(Object o, String type, boolean useCustomSerializer) throws SerializationException {
        RequestMonitorEventProcessor.onFunctionStart("serialize");
        String returnString = null;
        if (null != type && type.trim().equalsIgnoreCase("XML"))  {
            returnString = XMLizerUtils.serializeXML(o, useCustomSerializer);
        } else if (null != type && type.trim().equalsIgnoreCase("JSON")) {
            // Secure JSON is off unless a current FusionContext exists and enables it, so calls
            // made outside a request serialize without it.
            boolean isSecure = false;
            FusionContext fc = FusionContext.getCurrent();
            if (fc != null) {
                isSecure = fc.isSecureJSON();
            }
            returnString = JSONUtils.serializeJSON(o, Boolean.FALSE, isSecure, useCustomSerializer);
        } else {
            // A null type also reaches this branch, so with custom serializers disabled it is
            // reported as an unsupported type.
            if (false == useCustomSerializer) {
                throw new CFPage.TypeNotSupportedException(type);
            }
            SerializerProxyWrapper serializer = JSONUtils.getSerializerProxy();
            // With no proxy registered, neither exception below is thrown and the method returns
            // null.
            if (null != serializer) {
                boolean serializable = false;
                try {
                    serializable = serializer.canSerialize(type);
                    if (serializable) {
                        returnString = serializer.serialize(o, type);
                    }
                } catch (Throwable t) {
                    /* An error of serialize itself, in the user defined serializer, goes to the caller. */
                    if (serializable) {
                        throw t;
                    }
                }
                // The type is reported as unsupported when canSerialize returns false or throws.
                if (false == serializable) {
                    throw new CFPage.TypeNotSupportedException(type);
                }
            }
        }
        // Reached only when no exception was thrown, so a failed call sends no end event.
        RequestMonitorEventProcessor.onFunctionEnd("serialize");
        return returnString;
    }

    public static Object Deserialize(String input, String type, boolean useCustomSerializer) throws SerializationException {
        RequestMonitorEventProcessor.onFunctionStart("deserialize");
        Object returnObject = null;
        if (null != type && type.trim().equalsIgnoreCase("XML")) {
            returnObject = XMLizerUtils.deserializeXML(Object.class, input, useCustomSerializer);
        } else if (null != type && type.trim().equalsIgnoreCase("JSON")) {
            // Unlike Serialize, JSON parsing here takes no secure-JSON flag from the request
            // context.
            returnObject = JSONUtils.deserializeJSON(input, Boolean.FALSE, useCustomSerializer);
        } else {
            // As in Serialize, a null or unknown type fails here unless custom serializers are
            // enabled.
            if (false == useCustomSerializer) {
                throw new CFPage.TypeNotSupportedException(type);
            }
            SerializerProxyWrapper serializer = JSONUtils.getSerializerProxy();
            if (null != serializer) {
                boolean deSerializable = false;
                try {
                    deSerializable = serializer.canDeSerialize(type);
                    if (deSerializable) {
                        returnObject = serializer.deserialize(input, type, null);
                    }
                } catch (Throwable t) {
                    /* An error of deserialize itself, in the user defined deSerializer, goes to the caller. */
                    if (deSerializable) {
                        throw t;
                    }
                }
                // Unsupported when canDeSerialize returns false or throws.
                if (false == deSerializable) {
                    throw new CFPage.TypeNotSupportedException(type);
                }
            }
        }
       RequestMonitorEventProcessor.onFunctionEnd("deserialize");
       return returnObject;
    }
}
