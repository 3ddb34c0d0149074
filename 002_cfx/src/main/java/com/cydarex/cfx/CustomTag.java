package com.cydarex.cfx;

/** A Java custom tag: run for each call of its tag, with the call's attributes in and the page's output out. */
public interface CustomTag {

  public void processRequest(Request request, Response response) throws Exception;
}
