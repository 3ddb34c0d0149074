package coldfusion.cloud.gcp.config;

import java.util.Map;
import java.util.Objects;

/**
 * Fixed headers sent with every call. Tagged FIXED at creation; two providers with the same headers
 * are equal.
 */
public class FixedHeaderProvider extends HeaderProviderBuilder
{
    private Map<String, String> headers;

    public FixedHeaderProvider()
    {
      setType(HeaderProviderType.FIXED);
    }

    public void setHeaders(Map<String, String> headers)
    {
        this.headers = headers;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null || getClass() != obj.getClass())
      {
        return false;
      }
      FixedHeaderProvider that = (FixedHeaderProvider)obj;
      return Objects.equals(getType(), that.getType()) && Objects.equals(headers, that.headers);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(getType(), headers);
    }
}
