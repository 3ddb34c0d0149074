/*
 * Kinds of header provider that a header setting can be tagged with.
 */
package coldfusion.cloud.gcp.config;

public enum HeaderProviderType {
  FIXED, NO_HEADER
}
