/*
 * Declares read access to named string attributes, with integer and default-value overloads, plus
 * an attached Query, named settings and a debug flag.
 */
package com.cydarex.cfx;

public interface Request{

  public boolean attributeExists(String name);

  public String getAttribute(String name);

  public String getAttribute(String name,String def);

  public int getIntAttribute(String name) throws NumberFormatException;

  public int getIntAttribute(String name,int def);

  public String[] getAttributeList();

  public Query getQuery();

  public String getSetting(String name);

  public boolean debug();
}
