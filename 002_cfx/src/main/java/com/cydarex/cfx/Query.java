/*
 * Declares a named table of string cells addressed by row and column index, where rows are added
 * through addRow and the table can be sorted by a column.
 */
package com.cydarex.cfx;

public interface Query{

  public String getName();

  public int getRowCount();

  public int getColumnIndex(String columnName);

  public String[] getColumns();

  public String getData(int row,int column) throws IndexOutOfBoundsException;

  public int addRow();

  public void setData(int row,int column,String data) throws IndexOutOfBoundsException;

  public void sort(int column,String order);
  
  public void sort(String columnName);
}
