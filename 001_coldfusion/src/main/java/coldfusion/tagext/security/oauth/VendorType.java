package coldfusion.tagext.security.oauth;

import java.util.Locale;

/**
 * The providers cfoauth knows by name. NONE stands for a provider given only by its endpoints; no
 * name selects it.
 */
public enum VendorType
{
    GOOGLE, FACEBOOK, MICROSOFT, NONE;

    public static VendorType valueOfIgnoreCase(String name)
    {
        VendorType type = valueOf(name.toUpperCase(Locale.ENGLISH));
        if(type == NONE)
        {
            throw new IllegalArgumentException(name);
        }
        return type;
    }

    @Override
    public String toString()
    {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
