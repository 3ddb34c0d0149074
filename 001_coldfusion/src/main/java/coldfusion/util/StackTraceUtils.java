/*
 * Turns a Java stack trace into CFML-style frames, keeping only frames that belong to compiled
 * functions or pages. A frame whose class name contains $func and whose method contains
 * runFunction gives the function name (the class-name text after $func), file and line. A frame
 * whose method contains runPage gives file and line, preceded by one frame for the nearest run of
 * _factor frames above it. java2cfStack returns Struct nodes in a runtime Array;
 * java2cfStringStack returns colon-joined strings in an ArrayList. Both log any exception and
 * return the list built so far.
 */
package coldfusion.util;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;

public class StackTraceUtils {
  private static Logger logger = CFLogs.SERVER_LOG;
  /**
   * These markers are matched with indexOf, so they may appear anywhere in the class or method
   * name.
   */
  public static final String PAGE = "runPage";
  public static final String FUNC = "$func";
  public static final String RUNFUNCTION = "runFunction";
  public static final String FACTOR = "_factor";
  public static final String COLON = ":";

  public static List java2cfStack(StackTraceElement[] jstack)
  {
	    // A CFML runtime Array, so the result can be handed to CFML code as an array of structs.
	    List list = new Array();
	    StackTraceElement jstackframe = null; 
	    String funcName = "";
		int i = 0, idx = 0, fdx = 0;
		
		try{
			for(i=0; i < jstack.length; i++) {
				jstackframe = jstack[i];	
				idx = 0;
				fdx = 0;
				String template = "";
				String lineNo = "";
				
				// A $func frame whose method lacks runFunction is skipped and never reaches the
				// runPage check.
				if((idx = jstackframe.getClassName().indexOf(FUNC)) != -1)
				{	
					fdx = jstackframe.getMethodName().indexOf(RUNFUNCTION);
					if(fdx != -1)
					{
						// Example: class name "x$funcGREET" gives the function name "GREET".
						funcName = jstackframe.getClassName().substring(idx + FUNC.length());
						template = jstackframe.getFileName();
						lineNo = String.valueOf(jstackframe.getLineNumber());
						Struct node = new Struct();
						node.put("Function",funcName);
						node.put("Template",template);
						node.put("LineNumber",lineNo);
						list.add(node);
					}
				}
				else if((idx = jstackframe.getMethodName().indexOf(PAGE)) != -1)
				{
					// When the frame just above runPage is a _factor method, step toward the top
					// of the stack past every consecutive _factor frame and report the innermost
					// one too.
					if(i > 0 && (jstackframe = jstack[i - 1]).getMethodName().indexOf(FACTOR) != -1)
					{
				        // Example: runPage at i=5 with _factor frames at 4 and 3 and another frame
				        // at 2: the loop stops at j=2, so frame 3 is reported.
				        int j;
						for(j = (i - 1); j >= 0 && (jstackframe = jstack[j]).getMethodName().indexOf(FACTOR) != -1; )
						{
				          j--;
						}
				        // If every frame down to index 0 is a _factor frame, j ends at -1 and
				        // frame 0 is reported.
				        jstackframe = jstack[(j + 1)];
				        template = jstackframe.getFileName();
				        lineNo = String.valueOf(jstackframe.getLineNumber());
				        Struct node = new Struct();
				        node.put("Function","");
				        node.put("Template",template);
				        node.put("LineNumber",lineNo);
				        list.add(node);
				    }
					
					// The runPage frame itself is reported after the optional _factor frame, so a
					// page can contribute two entries.
					jstackframe = jstack[i];
			        template = jstackframe.getFileName();
			        lineNo = String.valueOf(jstackframe.getLineNumber());
			        Struct node = new Struct();
			        node.put("Function", "");
			        node.put("Template", template);
			        node.put("LineNumber", lineNo);
			        list.add(node);
				}
			}
		}
		catch(Exception e){
			// Failures are only logged; the caller receives the frames collected before the
			// exception.
			logger.error("cfstack trace create error ",e);
		}
    	return list;
  }
  
  /**
   * Picks frames exactly as java2cfStack does, but renders each one as a string instead of a
   * Struct.
   */
  public static List java2cfStringStack(StackTraceElement[] jstack)
  {
	  List list = new ArrayList();
	  StackTraceElement jstackframe = null;
	    String funcName = "";
	    int i = 0, idx = 0, fdx = 0;
	    try {
	      for (i = 0; i < jstack.length; i++)
		        {
		      jstackframe = jstack[i];
		          idx = 0;
		          fdx = 0;
		          String template = "";
		          String lineNo = "";
		          if ((idx = jstackframe.getClassName().indexOf("$func")) != -1)
		          {
		              fdx = jstackframe.getMethodName().indexOf("runFunction");
		              if (fdx != -1)
		              {
		                  funcName = jstackframe.getClassName().substring(idx + "$func".length());
		                  template = jstackframe.getFileName();
		                  lineNo = String.valueOf(jstackframe.getLineNumber());
		                  // Function frames take the form file:function:line, e.g.
		                  // "Foo.cfm:GREET:12"; page frames omit the middle part.
		                  list.add(template + ":" + funcName + ":" + lineNo);
		              }
		          }
		          else if ((idx = jstackframe.getMethodName().indexOf("runPage")) != -1)
		          {
		              if (i > 0 && (jstackframe = jstack[(i - 1)]).getMethodName().indexOf("_factor") != -1)
		              {
		                  int j;
		                  // Steps from i-1 toward index 0 while frames are _factor; j+1 is then
		                  // the innermost one, down to frame 0.
		                  for (j = i - 1; j >= 0 && (jstackframe = jstack[j]).getMethodName().indexOf("_factor") != -1; ) {
		                      --j;
		                  }
		                  jstackframe = jstack[j + 1];
		                  template = jstackframe.getFileName();
		                  lineNo = String.valueOf(jstackframe.getLineNumber());
		                  list.add(template + ":" + lineNo);
		              }
		              jstackframe = jstack[i];
		              template = jstackframe.getFileName();
		              lineNo = String.valueOf(jstackframe.getLineNumber());
		              list.add(template + ":" + lineNo);
		          }
		        }
	    }
	    catch (Exception e) {
	      // Only logged; the strings collected before the failure are still returned.
	      logger.error("cfstack trace create error ", e);
	    }
	    return list;
  }
}
