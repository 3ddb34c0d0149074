/*
 * Base for header provider settings, tagged with a FIXED or NO_HEADER type.
 */
package coldfusion.cloud.gcp.config;

public abstract class HeaderProviderBuilder extends TypeInterface<HeaderProviderType>
{

}
