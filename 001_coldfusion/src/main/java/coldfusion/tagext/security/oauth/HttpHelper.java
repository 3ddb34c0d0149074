/*
 * Holds the HTTP and request-parameter helpers used by the oauth code. doGet and doPost each open
 * a new default Apache HttpClient, apply the headers and hand the request to executeTheRequest,
 * which reads the response body as UTF-8 text. An IOException is logged and becomes a null result
 * that callers must handle. The remaining static methods read the callback request (whether it
 * carries an error or a code, and its error fields as a Struct) and split a urlparams string into
 * name-value pairs.
 */
package coldfusion.tagext.security.oauth;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class HttpHelper
{
    /**
     * Perform a HTTP GET Request on the url passed and return the response in String format
     **/
    public static String doGet(String uri, Map<String, String> headers)
    {
        // The client is closed when the call returns, so no connection state is shared between
        // calls.
        try(CloseableHttpClient httpClient = HttpClients.createDefault())
        {
            HttpGet request = new HttpGet(uri);
            for(Map.Entry<String, String> entry: headers.entrySet())
            {
                // setHeader replaces any existing header of that name instead of adding a second
                // one.
                request.setHeader(entry.getKey(), entry.getValue());
            }
            return executeTheRequest(httpClient, request);
        }
        catch(IOException e)
        {
            // Null marks a transport failure, and OauthTag.validateResponse reads it as an invalid
            // token.
            CFLogs.SERVER_LOG.error(e);
            return null;
        }
    }

    public static String doPost(String uri, Map<String, String> headers, HttpEntity httpEntity)
    {
        try(CloseableHttpClient httpClient = HttpClients.createDefault())
        {
            HttpPost request = new HttpPost(uri);
            request.setEntity(httpEntity);
            for(Map.Entry<String, String> entry: headers.entrySet())
            {
                request.setHeader(entry.getKey(), entry.getValue());
            }
            return executeTheRequest(httpClient, request);
        }
        catch(IOException e)
        {
            CFLogs.SERVER_LOG.error(e);
            return null;
        }
    }

    private static String executeTheRequest(CloseableHttpClient httpClient, HttpUriRequest request) throws IOException
    {
        StringBuilder response = new StringBuilder();
        BufferedReader bufferedReader = null;

        try(CloseableHttpResponse httpResponse = httpClient.execute(request))
        {
            HttpEntity entity = httpResponse.getEntity();
            // Only the body is read; the status code is not checked here. A response with no
            // entity yields an empty string, which validateResponse counts as success.
            if(null != entity)
            {
                try(InputStream inputStream = entity.getContent())
                {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String line;
                    while((line = bufferedReader.readLine()) != null)
                    {
                        // Lines are joined without their separators, so a body holding the two
                        // lines a and b comes back as ab.
                        response.append(line);
                    }
                }

            }
        }
        finally
        {
            try
            {
                if(bufferedReader != null)
                {
                    bufferedReader.close();
                }
            }
            catch(IOException e)
            {
                CFLogs.SERVER_LOG.error(e);
            }
        }
        return response.toString();
    }

    /**
     * Helper method to convert the extraoptions to a list of NameValuePair
     **/
    public static void parseURLParams(String urlParams, List<NameValuePair> parameters)
    {
        try
        {
            // Pairs are split on "&", then on the first "=". A pair with no "=", such as "y", is
            // skipped. For example, "x=1&y&z=3" adds x=1 and z=3.
            String[] pairs = urlParams.split("&");
            for(String pair: pairs)
            {
                String[] nameValue = pair.split("=", 2);
                // A pair such as "=v" still adds an empty name, and "k=" adds an empty value,
                // because the limited split keeps the trailing empty string. Names and values are
                // added as written, with no URL decoding.
                if(nameValue.length == 2)
                    parameters.add(new BasicNameValuePair(nameValue[0], nameValue[1]));
            }
        }
        catch(IndexOutOfBoundsException | PatternSyntaxException e)
        {
            CFLogs.APPLICATION_LOG.debug(e);
        }
    }

    /**
     * Method to check if the callback url returned an error
     **/
    public static boolean isError(HttpServletRequest httpServletRequest)
    {
        // True for any error parameter, even an empty one, since only its presence is tested.
        return Objects.nonNull(httpServletRequest.getParameter("error"));
    }

    /**
     * Method to check if this is the first call to the tag with cfoauth.grant_type = authorization_code
     **/
    public static boolean isFirstCall(HttpServletRequest httpServletRequest)
    {
        // A missing code parameter means the provider has not yet redirected back with an
        // authorization code.
        return httpServletRequest.getParameter("code") == null;
    }

    /**
     * Method to handle any errors reported by the callback url in the form of a Struct
     **/
    public static Struct handleError(HttpServletRequest httpServletRequest)
    {
        // getParameter returns null for parameters the callback did not send, and that null is
        // what gets put under the key.
        Struct response = new Struct();
        response.put("error", httpServletRequest.getParameter("error"));
        response.put("error_description", httpServletRequest.getParameter("error_description"));
        response.put("error_reason", httpServletRequest.getParameter("error_reason"));
        response.put("state", httpServletRequest.getParameter("state"));
        return response;
    }
}
