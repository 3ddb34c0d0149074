/*
 * Base type for every grant: subclasses implement getToken, and buildResponse parses a JSON body
 * into a Struct, turning parse failures into OauthAppAuthenticationException.
 */
package coldfusion.tagext.security.oauth;

import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.security.OauthTag;

public abstract class AuthorizationGrant
{
    public abstract Struct getToken();

    protected Struct buildResponse(String response)
    {
        try
        {
            return (Struct) JSONUtils.deserializeJSON(response);
        }
        catch(JSONUtils.JSONParseException ex)
        {
            throw new OauthTag.OauthAppAuthenticationException(ex);
        }
    }
}
