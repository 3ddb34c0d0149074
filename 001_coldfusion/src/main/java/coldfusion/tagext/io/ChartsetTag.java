/*
 * Collects charts produced by nested tags into one chart set and renders the set when the tag
 * closes. doStartTag validates the format, renderer and base64 combination, which also decides
 * client-side versus server-side rendering. It then builds a new InteractiveChartSet with a
 * shared, wrapping serial id, copies the set attributes onto it, imports the ajax script and
 * buffers the body so nested tags can add to the set. doEndTag prints either the client-side
 * markup or the server-rendered result, and reset clears every attribute except the format so the
 * tag instance can be reused.
 */
package coldfusion.tagext.io;

import coldfusion.graph.GraphException;
import coldfusion.graph.IChartSet;
import coldfusion.graph.InteractiveChartSet;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.HtmlAssembler;

import jakarta.servlet.jsp.tagext.BodyTag;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ChartsetTag
  extends GenericTag
  implements BodyTag
{
  /**
   * Created fresh in each doStartTag and nulled by reset, so it lives for one open/close cycle of
   * the tag.
   */
  private IChartSet iChartSet;
  private String layout;
  private String _format = "PNG";

  private String renderer = null;

  private boolean clientChart = false;
  private boolean _retIS = false;
  private String _name = null;
  /**
   * Shared by all instances and used as the chart set id; doStartTag keeps it between 1 and
   * MAX_COUNTER.
   */
  private static volatile int serialID = 0;
  private static int MAX_COUNTER = 999999;
  /**
   * Read once at class load from the coldfusion.chart.base64 system property; reset restores
   * isBase64 to it whenever no base64 attribute is given.
   */
  public static final boolean systemIsBase64 = Boolean.valueOf(
    System.getProperty("coldfusion.chart.base64", "false")).booleanValue();
  private boolean isBase64 = systemIsBase64;
  /**
   * Records that the base64 attribute was given at all, even as false, so validateFormat can
   * reject it for the html format.
   */
  private boolean isBase64AttrPresent = false;
  private String height = "-1";
  private String width = "-1";
  private String theme = null;

  /**
   * Holds lowercase entries only; validateFormat lowercases the format before the lookup, so the
   * default "PNG" passes.
   */
  private static List validChartFormatList = Arrays.asList(new String[] {
    "jpg", 
    "png", 
    "svg", 
    "html" });

  public ChartsetTag()
  {
    reset();
  }

  /**
   * Creates a set lazily if none exists yet; the cast holds because every creation path in this
   * class builds an InteractiveChartSet.
   */
  InteractiveChartSet getInteractiveChartSet()
  {
    if (iChartSet == null) {
      iChartSet = new InteractiveChartSet(++serialID);
    }
    return (InteractiveChartSet)iChartSet;
  }

  /**
   * Exposes the client-side choice that validateFormat made.
   */
  boolean isClientChart() {
    return clientChart;
  }
  public void setLayout(String layout) {
    this.layout = layout;
  }

  public void setFormat(String format) {
    this._format = format;
  }

  public String getFormat() {
    return this._format;
  }
  public void setRenderer(String renderer) {
    this.renderer = renderer;
  }
  public void setName(String name) {
    this._name = name;
  }
  private String getName() {
    return this._name;
  }
  public void setBase64(boolean isBase64) {
    this.isBase64AttrPresent = true;
    this.isBase64 = isBase64;
  }
  public void setHeight(String height) {
    this.height = height;
  }
  public void setWidth(String width) {
    this.width = width;
  }
  public void setTheme(String theme) {
    this.theme = theme;
  }
  @Override
  public int doStartTag()
  {
    onTagStart();

    // Validation must run first because it sets clientChart, which is read when the set is
    // configured below.
    validateFormat();

    ServiceFactory.getNewGraphingService(true);
    // wrap the chart id counter before it reaches its maximum
    synchronized (ChartsetTag.class) {
      // Worked example: with serialID at 999999 the counter drops to 1 and the pre-increment gives
      // the new set id 2.
      if (serialID >= MAX_COUNTER) {
        serialID = 1;
      }
      this.iChartSet = new InteractiveChartSet(++serialID);
    }
    // The chart set renders on the server exactly when validateFormat did not pick client-side
    // rendering.
    this.iChartSet.setServerSideChart(!this.clientChart);
    if (this._format != null) {
      this.iChartSet.setImageFormat(this._format);
    }
    if (this.layout != null) {
      this.iChartSet.setLayout(this.layout);
    }
    if (this.renderer != null) {
      this.iChartSet.setRenderer(this.renderer);
    }
    // "-1" is the unset value that reset restores, so only a height given as an attribute is
    // passed on.
    if (this.height != "-1") {
      this.iChartSet.setHeight(this.height);
    }
    if (this.width != "-1") {
      this.iChartSet.setWidth(this.width);
    }
    if (this.theme != null) {
      this.iChartSet.setTheme(this.theme);
    }
    // The script is imported for every chart set, whether it renders on the client or the server.
    HtmlAssembler.getInstance(this.pageContext, false).importJS("/package/cfajax.js");
    // Nested tags run and can add to this set.
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Rules are checked in order. The format must be jpg, png, svg or html in any case. Image
   * formats reject any renderer, html rejects the flash renderer, and html rejects any base64
   * attribute. Html or a flash renderer then marks the chart as client-side; for example, format
   * "png" with any renderer throws, while format "html" with no renderer becomes a client chart.
   */
  public void validateFormat() {
    if (!validChartFormatList.contains(this._format.toLowerCase())) {
      throw new InvalidFormatException(this._format);
    }

    if (("png".equalsIgnoreCase(this._format)) || ("jpg".equalsIgnoreCase(this._format)) || ("svg".equalsIgnoreCase(this._format)))
    {
      if (this.renderer != null)
        throw new InvalidFormatNRendererException(this._format, this.renderer); 
    }
    else if (("html".equalsIgnoreCase(this._format)) && 
      (this.renderer != null) && ("flash".equalsIgnoreCase(this.renderer))) {
      throw new InvalidFormatNRendererException(this._format, this.renderer);
    }
    if (("html".equalsIgnoreCase(this._format)) && 
      (this.isBase64AttrPresent)) {
      throw new InvalidFormatAndIsBase64Exception(this._format);
    }
    if (("html".equalsIgnoreCase(this._format)) || 
      ("flash".equalsIgnoreCase(this.renderer)) || 
      ("flash".equalsIgnoreCase(this._format)))
      this.clientChart = true;
  }

  @Override
  public int doEndTag()
  {
    // Switches CFOutput into output mode for the rendering; the finally block switches it back
    // even when rendering throws.
    if ((this.out instanceof CFOutput)) {
      ((CFOutput)this.out).cfoutput(true);
    }
    try
    {
      if (this.clientChart) {
        try {
          // ApplicationException is rethrown unchanged so its type reaches the page; any other
          // exception is wrapped in an unchecked RuntimeException.
          this.out.print(((InteractiveChartSet)this.iChartSet).chartRenderer());
        }
        catch (ApplicationException ex) {
          throw ex;
        }
        catch (Exception ex) {
          throw new RuntimeException(ex);
        }
        // Clearing state before onTagEnd lets a pooled instance start the next use with defaults.
        reset();
        onTagEnd();
        // The rest of the page continues.
        return EVAL_PAGE;
      }
      else {
        // The server renderer gets the base64 flag, the name, the _retIS flag (only ever false in
        // this class), the page context, the request, the enclosing tag and the function context.
        Object serverChartRenderer = ((InteractiveChartSet)this.iChartSet).serverChartRenderer(this.isBase64, getName(), this._retIS, (NeoPageContext)this.pageContext, this.request, getParent(), getfContext());

        // Only a non-empty result is printed.
        if ((serverChartRenderer != null) && (serverChartRenderer != "")) {
          this.out.print(serverChartRenderer);
        }

        reset();
        onTagEnd();
        return EVAL_PAGE;
      } } catch (IOException e) {
      // IOException from writing the output is rethrown as the tag's own GraphIOException.
      throw new GraphIOException(e);
    } finally {
      if ((this.out instanceof CFOutput))
        ((CFOutput)this.out).cfoutput(false);
    }
  }

  @Override
  public void release()
  {
    reset();
    super.release();
  }

  /**
   * Restores attribute defaults and drops the chart set; _format and _retIS are left as they are.
   */
  public void reset() {
    this._name = null;
    this.iChartSet = null;
    this.clientChart = false;
    this.isBase64 = systemIsBase64;
    this.isBase64AttrPresent = false;
    this.renderer = null;
    this.layout = null;
    this.height = "-1";
    this.width = "-1";
    this.theme = null;
  }

  /**
   * Wraps an I/O failure during chart output as a runtime NeoException.
   */
  public class GraphIOException extends NeoException
  {
    GraphIOException(Throwable cause)
    {
      super(cause);
    }
  }

  /**
   * Carries the rejected format and renderer pair from validateFormat.
   */
  public static class InvalidFormatNRendererException extends GraphException
  {
    private String format;
    private String renderer;

    public InvalidFormatNRendererException(String format, String renderer)
    {
      this.format = format;
      this.renderer = renderer;
    }

    public String getFormat() {
      return this.format;
    }

    public String getRenderer() {
      return this.renderer;
    }
  }

  /**
   * Thrown when a base64 attribute is given together with the html format.
   */
  public static class InvalidFormatAndIsBase64Exception extends GraphException {
    private String format;

    public InvalidFormatAndIsBase64Exception(String format) {
      this.format = format;
    }

    public String getFormat() {
      return this.format;
    }
  }

  /**
   * Carries a format that is not in validChartFormatList.
   */
  public static class InvalidFormatException extends GraphException {
    private String format;

    public InvalidFormatException(String format) {
      this.format = format;
    }

    public String getFormat() {
      return this.format;
    }
  }
}
