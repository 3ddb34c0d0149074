/*
 * Declares output operations: writing text or debug text, setting named variables, and creating
 * named queries from given column names.
 */
package com.cydarex.cfx;

public interface Response{

  public void write(String output);

  public void setVariable(String name,String value) throws IllegalArgumentException;

  public Query addQuery(String name,String columns[]) throws IllegalArgumentException;

  public void writeDebug(String output);
  
}
