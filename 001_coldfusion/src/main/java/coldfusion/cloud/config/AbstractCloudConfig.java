package coldfusion.cloud.config;

/**
 * Base of the cloud service configs. It holds no settings of its own, so two configs of the same
 * class are equal here and subclasses compare their settings on top.
 */
public abstract class AbstractCloudConfig
{
  @Override
  public boolean equals(Object obj)
  {
    return obj != null && getClass() == obj.getClass();
  }

  @Override
  public int hashCode()
  {
    return getClass().getName().hashCode();
  }
}
