/*
 * Converts a map describing a custom REST response into a JAX-RS Response. Keys are trimmed and
 * upper-cased, then STATUS sets the status code, HEADERS supplies header pairs and CONTENT the
 * entity; other keys and non-string keys are ignored.
 */
package coldfusion.rest.utils;

import coldfusion.runtime.Cast;

import jakarta.ws.rs.core.Response;

import java.util.Map;

public class CFResponseBuilder{

    public static Response buildResponse(Map customResponse){
    	// With no STATUS key the response goes out as 500.
    	int status = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    	Map<Object, Object> headers = null;
    	Object entity = null;

    	// set values
        for (Object entry : customResponse.entrySet()) {
            Object key = ((Map.Entry) entry).getKey();
            Object value = ((Map.Entry) entry).getValue();
            if(key instanceof String){
                String keyName = (String) key;
                if(null != keyName){
                    // Because of trim and upper-casing, " status " and "Status" both match; if
                    // several such keys exist, the one iterated last wins.
                    keyName = keyName.trim().toUpperCase();
                    
                    if("STATUS".equals(keyName)){
                        status = Cast._int(value);
                    }
                    else if("HEADERS".equals(keyName)){
                        headers = Cast._Map(value);
                    }
                    else if("CONTENT".equals(keyName)){
                        entity = value;
                    }
                }
            }
        }
        // return response object
        Response.ResponseBuilder builder = Response.status(status);
		if (null != headers) {
			for (Map.Entry<Object, Object> headerElement : headers.entrySet()) {
				// Header names go through String.valueOf, so a null key becomes the header "null".
				builder.header(String.valueOf(headerElement.getKey()), headerElement.getValue());
			}
		}

		// Without CONTENT the response has no entity.
		if (null != entity) {
			builder.entity(entity);
		}

		return builder.build();
    }
}
