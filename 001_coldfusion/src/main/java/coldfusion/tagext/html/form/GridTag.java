/*
 * Implements a grid form field. Its setters store attributes, and doStartTag validates them, looks
 * up a named query in page scope and registers a GridTagData snapshot with the enclosing form. For
 * an HTML grid in an HTML form, doStartTag also writes an empty placeholder div. While the body
 * runs, addRow and addColumn collect rows and columns. doEndTag checks the columns, fills in a
 * query from metadata or from the collected rows, appends a row-index column and renders XML or
 * the AJAX grid. It then resets the attribute fields to their defaults. doStartTag must come
 * first, because it sets tagData, query and ajaxGridHelper.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.QueryFunction;
import coldfusion.server.felix.FelixUtil;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.html.ajax.AjaxGridHelper;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.WindowTag;
import coldfusion.tagext.validation.IllegalQueryColumnException;
import coldfusion.tagext.validation.IllegalSwitchValueException;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The cfgrid tag.
 */
public class GridTag extends FormChildTag
{
    String id;
    String body;
    GridTagData tagData;
    /**
     * Filled by addRow during the body. GridTagData holds this same list object, and doEndTag
     * later swaps in a fresh list for this tag.
     */
    ArrayList rows = new ArrayList();
    /**
     * Filled by addColumn, which checks each name against the query. If it is still empty at the
     * end tag, doEndTag builds it from the query's metadata.
     */
    ArrayList columns = new ArrayList();
    /**
     * After setFormat this holds only "HTML" or "XML". It decides whether bind is allowed and
     * which rendering branch doEndTag takes.
     */
    String format = "HTML";
    String onChange = null;
    boolean autoWidth = false;
    /**
     * Null until validateAttributes resolves queryName, or until doEndTag builds a query from the
     * collected rows.
     */
    QueryTable query;
    String queryName;
    boolean insert = false;
    boolean delete = false;
    String font;
    String fontSize;
    boolean italic = false;
    boolean bold = false;
    String textColor;
    String href;
    String hrefKey;
    String target;
    boolean appendKey =  true;
    /**
     * The default is "Left", but setGridDataAlign stores upper case, so the getter's case depends
     * on whether the attribute was set.
     */
    String gridDataAlign = "Left";
    String rowHeight;
    String colHeaderFont;
    String colHeaderFontSize;
    boolean colHeaderItalic = false;
    boolean colHeaderBold = false;
    String colHeaderTextColor;
    String bgColor;
    String selectColor;
    /**
     * Compared against "EDIT" ignoring case, but only when a bind is present.
     */
    String selectMode = "Browse";
    int maxRows;
    String insertButton = "insert";
    String deleteButton = "delete";
    boolean stripeRows = false;
    String stripeRowColor = null;
    boolean multiRowSelect = false;
    String groupField = null;
    boolean collapsible = false;
    String title = null;

    private AjaxGridHelper ajaxGridHelper;

    int pageSize = DEFAULT_PAGESIZE;
    /**
     * Only setPageSize sets this to true, so callers can tell an explicit size, even 10, from the
     * default.
     */
    boolean pageSizeDefined = false;
    boolean preservePageOnSort;
    boolean selectOnLoad = true;
    String onLoad = null;
    /**
     * Recomputed by checkIfChild in doStartTag and passed to AjaxGridHelper.
     */
    boolean hasWindowParent = false;
    private static int DEFAULT_PAGESIZE = 10;

    /**
     * The only accepted alignments, in upper case. The list is also passed to the exception
     * together with the rejected value.
     */
    private static ArrayList alignValues = new ArrayList(3);
    static
    {
        alignValues.add("LEFT");
        alignValues.add("RIGHT");
        alignValues.add("CENTER");
    }

    /**
     * The only accepted grid formats, compared after trimming and upper-casing the input.
     */
    private static ArrayList formatTypes;
    static
    {
        formatTypes = new ArrayList();
        formatTypes.add("HTML");
        formatTypes.add("XML");
    }


    /**
     * Registers the form tag class with the superclass, and turns bind-on-load on by default so
     * setBindOnLoad(false) can switch it off.
     */
    public GridTag()
    {
        super(coldfusion.tagext.html.form.FormTag.class);
        setType("CFGRID");
        setBindOnLoad( true );
    }

    public String getType()
    {
        return type;
    }

    /**
     * Trimming means a name of only spaces becomes empty, and validateAttributes then rejects it.
     */
    public void setName(String s)
    {
        super.setName(s.trim());
    }

    /**
     * Qualifies the grid by its form. For example, form "f" and grid "g" give "__CFGRID__f__g".
     */
    public String getName()
    {
        return "__CFGRID__" + _parentFormTag.name + "__" + name;
    }

    public void setLabel(String s)
    {
        super.setLabel(s);
    }

    public void setOnError(String onError)
    {
        super.setOnError(onError);
    }

    /**
     * For example, " xml " is stored as "XML", while "pdf" throws an IllegalSwitchValueException
     * listing HTML and XML.
     */
    public void setFormat(String s)
    {
        if (formatTypes.indexOf(s.trim().toUpperCase()) == -1)
        {
            throw new IllegalSwitchValueException(
                "CFGRID",
                "Format",
                s,
                formatTypes);
        }
        format = s.trim().toUpperCase();
    }

    public void setOnValidate(String onValidate)
    {
        super.setOnValidate(onValidate);
    }

    public void setHeight(String h)
    {
        super.setHeight(h);
    }

    public void setWidth(String w)
    {
        super.setWidth(w);
    }

    public void setOnChange(String onChange)
    {
        this.onChange = onChange;
    }

    public void setOnLoad(String onLoad)
    {
        this.onLoad = onLoad;
    }

    public void setAutoWidth(boolean autoWidth)
    {
        this.autoWidth = autoWidth;
    }

    /**
     * The value is ignored.
     */
    public void setVSpace(String vSpace)
    {
    }

    /**
     * Only the name is stored here. The page-scope lookup waits until validateAttributes runs in
     * doStartTag.
     */
    public void setQuery(String s)
    {
        queryName = s;
    }

    public void setInsert(boolean insert)
    {
        this.insert = insert;
    }

    public void setDelete(boolean delete)
    {
        this.delete = delete;
    }

    public void setFont(String font)
    {
        this.font = font;
    }

    public void setFontSize(String fontSize)
    {
        this.fontSize = fontSize;
    }

    public void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public void setTextColor(String textColor)
    {
        this.textColor = textColor;
    }

    public void setHref(String href)
    {
        this.href = href;
    }

    public void setHrefKey(String hrefKey)
    {
        this.hrefKey = hrefKey;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public void setAppendKey(boolean appendKey)
    {
        this.appendKey = appendKey;
    }

    /**
     * For example, " center " becomes "CENTER", while "middle" throws with the allowed values.
     */
    public void setGridDataAlign(String s)
    {
        if (alignValues.indexOf(s.trim().toUpperCase()) == -1)
        {
            throw new IllegalSwitchValueException(
                "CFGRID",
                "GridDataAlign",
                s,
                alignValues);
        }
        gridDataAlign = s.trim().toUpperCase();
    }

    public void setRowHeight(String rowHeight)
    {
        this.rowHeight = rowHeight;
    }

    public void setColHeaderFont(String colHeaderFont)
    {
        this.colHeaderFont = colHeaderFont;
    }

    public void setColHeaderFontSize(String colHeaderFontSize)
    {
        this.colHeaderFontSize = colHeaderFontSize;
    }

    public void setColHeaderItalic(boolean colHeaderItalic)
    {
        this.colHeaderItalic = colHeaderItalic;
    }

    public void setColHeaderBold(boolean colHeaderBold)
    {
        this.colHeaderBold = colHeaderBold;
    }

    public void setColHeaderTextColor(String colHeaderTextColor)
    {
        this.colHeaderTextColor = colHeaderTextColor;
    }

    public void setBgColor(String bgColor)
    {
        this.bgColor = bgColor;
    }

    public void setSelectColor(String selectColor)
    {
        this.selectColor = selectColor;
    }

    public void setSelectMode(String selectMode)
    {
        this.selectMode = selectMode;
    }

    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    public void setInsertButton(String insertButton)
    {
        this.insertButton = insertButton;
    }

    public void setDeleteButton(String deleteButton)
    {
        this.deleteButton = deleteButton;
    }

    public void setStripeRows(boolean stripeRows)
    {
        this.stripeRows = stripeRows;
    }

    public void setMultiRowSelect(boolean multiRowSelect)
    {
        this.multiRowSelect = multiRowSelect;
    }

    public void setGroupField(String groupField)
    {
        this.groupField = groupField;
    }

    public void setCollapsible(boolean collapsible)
    {
        this.collapsible = collapsible;
    }

    public void setTitle(String title )
    {
        this.title = title;
    }

    public void setStripeRowColor(String stripeRowColor)
    {
        this.stripeRowColor = stripeRowColor;
    }

    public void setBind(String bind )
    {
        super.setBind( bind );
    }

    public void setBindOnLoad( boolean bindOnLoad )
    {
        super.setBindOnLoad( bindOnLoad );
    }

    /**
     * Also marks the size as explicit, even when the value equals the default.
     */
    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
        this.pageSizeDefined = true;
    }

    public void setPreservePageOnSort(boolean preserve)
    {
        this.preservePageOnSort = preserve;
    }

    public boolean isPreservePageOnSort()
    {
        return this.preservePageOnSort;
    }

    public void setSelectOnLoad(boolean selectOnLoad)
    {
        this.selectOnLoad = selectOnLoad;
    }

    public boolean isSelectOnLoad()
    {
        return this.selectOnLoad;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public boolean isPageSizeDefined()
    {
        return pageSizeDefined;
    }


    public String getStripeRowColor()
    {
        return stripeRowColor;
    }

    public boolean getStripeRows()
    {
        return stripeRows;
    }
    public boolean isMultiRowSelect()
    {
        return multiRowSelect;
    }

    public String getGroupField()
    {
        return groupField;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isCollapsible()
    {
        return collapsible;
    }
    public QueryTable getQuery()
    {
        return query;
    }

    public List getColumns()
    {
        return columns;
    }

    public String getSelectMode()
    {
        return selectMode;
    }

    public boolean isInsert()
    {
        return insert;
    }

    public String getInsertButton()
    {
        return insertButton;
    }

    public boolean isDelete()
    {
        return delete;
    }

    public String getDeleteButton()
    {
        return deleteButton;
    }

    public boolean getAutoWidth()
    {
        return autoWidth;
    }

    public String getIdAttribute()
    {
        return this.id;
    }

    public boolean isAppendKey()
    {
        return appendKey;
    }

    public String getBgColor()
    {
        return bgColor;
    }

    public boolean isBold()
    {
        return bold;
    }

    public boolean isColHeaderBold()
    {
        return colHeaderBold;
    }

    public String getColHeaderFont()
    {
        return colHeaderFont;
    }

    public String getColHeaderFontSize()
    {
        return colHeaderFontSize;
    }

    public boolean isColHeaderItalic()
    {
        return colHeaderItalic;
    }

    public String getColHeaderTextColor()
    {
        return colHeaderTextColor;
    }

    public String getFont()
    {
        return font;
    }

    public String getFontSize()
    {
        return fontSize;
    }

    public String getFormat()
    {
        return format;
    }

    public String getGridDataAlign()
    {
        return gridDataAlign;
    }

    public String getHref()
    {
        return href;
    }

    public String getHrefKey()
    {
        return hrefKey;
    }

    public String getId()
    {
        return this.id;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public int getMaxRows()
    {
        return maxRows;
    }

    public String getOnChange()
    {
        return onChange;
    }

    public String getOnLoad()
    {
        return onLoad;
    }

    public String getQueryName()
    {
        return queryName;
    }

    public String getRowHeight()
    {
        return rowHeight;
    }

    public ArrayList getRows()
    {
        return rows;
    }

    public String getSelectColor()
    {
        return selectColor;
    }

    public GridTagData getTagData()
    {
        return tagData;
    }

    public String getTarget()
    {
        return target;
    }

    public String getTextColor()
    {
        return textColor;
    }

    protected void addRow( GridRowData row )
    {
        rows.add( row );
    }

    /**
     * The column is appended before the check, so it stays in the list even when the exception is
     * thrown. A findColumn result of 0 counts as "not in the query". For example, with a query of
     * ID and NAME, a column named EMAIL fails.
     */
    protected void addColumn( GridColumnData col )
    {
        columns.add( col );
        if( query != null &&
            query.findColumn( col.getName() ) == 0 )
            throw new IllegalQueryColumnException( queryName, "CFGRIDCOLUMN", col.getName() );
    }

    /**
     * Runs at the start of doStartTag and fills id and query, which the GridTagData snapshot then
     * copies.
     */
    private void validateAttributes() throws IllegalAccessException
    {
        // setName trims the name, so a blank name arrives here as an empty string.
        if( name.trim().equals( "" ))
            throw new EmptyGridNameException();

        // An explicit id attribute wins; otherwise the grid name is used as its id.
        this.id = (String) props.get("id");

        if( this.id == null )
        {
            this.id = this.name;
        }

        //error checking for AJAX Grids
        if( format.equals("HTML"))
        {
            if( bind != null )
            {   //this also means this would be an AJAX grid.
                //attributes that can't be combined with bind:
                if( queryName != null )
                {
                    throw new InvalidAJAXGridAttributeCombinationException();
                }

                if( selectMode != null &&
                    selectMode.equalsIgnoreCase("EDIT") &&
                    onChange == null  )
                {
                    throw new AJAXGridOnChangeRequiredException();
                }
            }
        }
        else if( bind != null )
        {
            throw new GridBindNotAllowedException();
        }

        // findAttribute searches the page scopes in turn. A missing name yields null, which fails
        // the instanceof test just as a wrong type does.
        if( queryName != null )
        {
            Object q = pageContext.findAttribute( queryName );
            if( !( q instanceof QueryTable ))
            {
                throw new InvalidTagAttributeException ("CFGrid","Query", queryName);
            }
            query = (QueryTable) q;
        }
    }
    /**
     * Walks every ancestor up to the root and does not stop at the first WindowTag. The flag is
     * cleared first, so only the current chain counts.
     */
    private void checkIfChild()
    {
        hasWindowParent = false;
        for( Tag t = getParent();
                 t != null;
                 t = t.getParent() )
        {
            if( t instanceof WindowTag )
            {
                hasWindowParent = true;
            }
        }
    }

    /**
     * Validation comes before building tagData, because the snapshot copies query, which
     * validation resolves.
     */
    public int doStartTag() throws JspException
    {
        onTagStart();
        try
        {
            validateAttributes();
        }
        catch( IllegalAccessException e )
        {
            throw new JspException( e );
        }

        // first check if AJAX support is enabled
        FelixUtil.checkAjaxEnabled();

        _parent = findFormParent();
        // The snapshot shares the rows and columns lists, so items added during the body still
        // appear in it.
        tagData = new GridTagData( this );
        _parent.addChild( tagData );

        //put some default width and height values for non-HTML grids
        if( width == null &&
            height == null &&
            !format.equalsIgnoreCase( "HTML" ) &&
            ( _parentFormTag.format.equalsIgnoreCase( "HTML" ) ||
              _parentFormTag.format.equalsIgnoreCase( "XML" ) ))
        {
            setWidth( "300" );
            setHeight( "300" );
        }

        // ajaxGridHelper is created only under this condition. The HTML branch in doEndTag checks
        // the same pair of formats before using it.
        if( _parentFormTag.format.equals( "HTML" ) &&
            format.equals("HTML") )
        {
            HtmlAssembler htmlAssembler = HtmlAssembler.getInstance( pageContext, true );
            checkIfChild();
            this.ajaxGridHelper = new AjaxGridHelper( this, pageContext, hasWindowParent );
            htmlAssembler.newLine();
            // Emits an empty div with the helper's grid id and style before any body output.
            htmlAssembler.openDivTag( ajaxGridHelper.getGridId(), null, AjaxGridHelper.getStyle( this ));
            htmlAssembler.closeDivTag();
            try
            {
                htmlAssembler.writeHtml( this.out );
            }
            catch( IOException ioEx)
            {
                throw new JspException( ioEx );
            }
        }

        // The body is processed into the page, which is where the row and column data reach addRow
        // and addColumn.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Order matters: the column checks come first, then the query is completed, then output is
     * rendered, and the reset runs last.
     */
    public int doEndTag() throws JspException
    {

        onTagEnd();
        // A bound HTML grid cannot have a query, so there are no columns to derive from. It must
        // declare them itself.
        if( format.equalsIgnoreCase("HTML") && bind != null &&
                ( columns == null || columns.size() == 0 ))
        {
            throw new HTMLGridNoColumnException();
        }

        // Allows at most one auto-expanding column. The second one found throws.
        boolean autoExpandAlreadySet = false;
        for( int i=0; i < columns.size(); i++ )
        {
            GridColumnData column = (GridColumnData) columns.get( i );
            if( column.isAutoExpand() )
            {
                if( autoExpandAlreadySet )
                    throw new MultipleAutoExpandColumnException();

                autoExpandAlreadySet = true;
            }
        }

        // Columns are taken from the query's metadata using 1-based indexes, and each column's
        // name doubles as its header. If a SQLException occurs, only the columns added so far
        // remain.
        if( query != null &&
            ( columns == null || columns.size() == 0 ))
        {
            try
            {
                int colCount = query.getMetaData().getColumnCount();
                for( int i = 1; i <= colCount ; i++ )
                {
                    GridColumnData column = new GridColumnData();
                    column.setName( query.getMetaData().getColumnName( i ));
                    column.setHeader( query.getMetaData().getColumnName( i ));
                    this.addColumn( column );
                }
            }
            catch( SQLException e )
            {
                //Can't do much in this case
            }
        }

        //without a query, build one from the grid rows
        if ( query == null && rows.size() >= 0 )
        {
            if( columns.size() == 0 )
                throw new GridNoColumnException();

            StringBuffer colList = new StringBuffer();
            for (int i = 0; i < columns.size(); i++)
            {
                colList.append( ((GridColumnData)columns.get(i)).getName());

                if( i != ( columns.size() - 1 ))
                    colList.append(",");
            }
            QueryTable q = QueryFunction.QueryNew( colList.toString() );

            // Each row adds one query row. Cell k takes list item k+1 of the row's data, split by
            // its own delimiter. For example, columns A,B,C with data "1;2" and ";" set A=1 and
            // B=2 and leave C unset. Items beyond the column count are ignored.
            for ( int j = 0; j < rows.size(); j++ )
            {
                String data = ((GridRowData)rows.get(j)).data;
                String delimiter = ((GridRowData)rows.get(j)).delimiter;
                String[] cols = q.getColumnList();
                QueryFunction.QueryAddRow(q);
                for( int k = 0; k < cols.length; k++ )
                {
                    if( k < CFPage.ListLen( data, delimiter ))
                    {
                        QueryFunction.QuerySetCell(q, cols[k], CFPage.ListGetAt( data, k+1, delimiter ));
                    }
                }
            }
            query = q;
        }

        // Adds a 1-based row index only if the query lacks one. For three rows the values are 1,
        // 2, 3. The array's capacity is only a sizing hint, and getRowCount drives the loop.
        if( query != null &&
            query.findColumn("CFGRIDROWINDEX") == 0 )
        {
            ArrayList indexArray = new ArrayList( rows.size() );
            for ( int c = 1; c <= query.getRowCount(); c++ )
            {
                indexArray.add( new Integer( c ));
            }
            QueryFunction.QueryAddColumn( query, "CFGRIDROWINDEX", "CF_SQL_INTEGER", indexArray );
        }

        // An XML grid in an HTML form produces an XML string. It goes onto tagData.body and into a
        // page attribute keyed by the plain grid name, not by getName.
        if( _parentFormTag.format.equals("HTML") &&
            format.equals("XML"))
        {
            CFGridHelper gridHelper = new CFGridHelper(query, this);
            Element xml = gridHelper.getXML( tagData );
            tagData.body = gridHelper.toString( xml );
            pageContext.setAttribute(name, gridHelper.toString(xml));
        }
        else if( _parentFormTag.format.equals("HTML") &&
                 format.equals("HTML"))
        {
            try
            {
                ajaxGridHelper.generate( this.out );
            }
            catch( IOException ioEx)
            {
                throw new JspException( ioEx );
            }
        }
        else if( _parentFormTag.format.equals("XML") &&
                 format.equals("XML") )
        {
            //Nothing to do.
        }

        // Returns the attribute fields to their declared defaults, so a later use of this instance
        // starts fresh. id and hasWindowParent are recomputed in doStartTag instead.
        body = null;
        tagData = null;
        message = null;
        rows = new ArrayList();
        columns = new ArrayList();
        format = "HTML";
        onChange = null;
        autoWidth = false;
        query = null;
        queryName = null;
        insert = false;
        delete = false;
        font = null;
        fontSize = null;
        italic = false;
        bold = false;
        textColor = null;
        href = null;
        hrefKey = null;
        target = null;
        appendKey = true;
        gridDataAlign = "Left";
        rowHeight = null;
        colHeaderFont = null;
        colHeaderFontSize = null;
        colHeaderItalic = false;
        colHeaderBold = false;
        colHeaderTextColor = null;
        bgColor = null;
        selectColor = null;
        selectMode = "Browse";
        maxRows = 0;
        insertButton = "insert";
        deleteButton = "delete";
        pageSizeDefined = false;
        stripeRows = false;
        multiRowSelect = false;
        collapsible = false;
        groupField = null;
        title = null;
        stripeRowColor = null;
        selectOnLoad = true;
        ajaxGridHelper  = null;
        pageSize = DEFAULT_PAGESIZE;
        preservePageOnSort = false;
        onLoad = null;
        return EVAL_PAGE;
    }

    /**
     * Defers entirely to the superclass. This tag's own fields are reset at the end of doEndTag.
     */
    public void release()
    {
        super.release();
    }

    /**
     * Thrown by validateAttributes when an HTML grid has both bind and query.
     */
    public class InvalidAJAXGridAttributeCombinationException extends
            TagValidationException
    {
    }

    /**
     * Thrown by validateAttributes when a bound HTML grid in edit mode has no onChange.
     */
    public class AJAXGridOnChangeRequiredException extends
            TagValidationException
    {
    }

    /**
     * Thrown by validateAttributes when a non-HTML grid has a bind.
     */
    public class GridBindNotAllowedException extends TagValidationException
    {
    }

    /**
     * Thrown by validateAttributes when the trimmed grid name is empty.
     */
    public class EmptyGridNameException extends TagValidationException
    {
    }


    /**
     * Thrown by doEndTag when a bound HTML grid declares no columns.
     */
    public class HTMLGridNoColumnException extends ApplicationException
    {
    }

    /**
     * Thrown by doEndTag when a second auto-expanding column is found.
     */
    public class MultipleAutoExpandColumnException extends ApplicationException
    {
    }
}
