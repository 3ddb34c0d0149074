/*
 * Holds a single enum tag telling which variant a settings object is.
 */
package coldfusion.cloud.gcp.config;

public abstract class TypeInterface<E extends Enum<E>>
{
  private E type;

  public E getType()
  {
    return type;
  }

  public void setType(E type)
  {
    this.type = type;
  }
}
