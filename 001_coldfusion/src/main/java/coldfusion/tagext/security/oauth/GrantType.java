package coldfusion.tagext.security.oauth;

import java.util.Locale;

/**
 * The OAuth flows cfoauth runs; toString gives the grant_type value sent to the token endpoint.
 */
public enum GrantType
{
    AUTHORIZATION_CODE, CLIENT_CREDENTIALS, REFRESH_TOKEN;

    public static GrantType valueOfIgnoreCase(String name)
    {
        return valueOf(name.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public String toString()
    {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
