package macromedia.jdbc;

import coldfusion.runtime.ApplicationException;

/**
 * Thrown when a JDBC URL names a database for which no driver is available.
 */
public class DriverNotSupportedException extends ApplicationException {
  
  /**
   * Name of the database with no driver, such as "Sybase".
   */
  public String driver;
  
  public DriverNotSupportedException(String driver) {
    this.driver = driver;
  }
}
