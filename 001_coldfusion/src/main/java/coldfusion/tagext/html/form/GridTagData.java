/*
 * Holds a snapshot of a grid's settings, which GridTag.doStartTag registers with the enclosing
 * form. Scalars and the query reference are copied once, at construction, so later assignments on
 * the tag do not reach this object. The rows and columns lists are shared with the tag, so entries
 * added during the tag body are visible here. GridTag.doEndTag may later set body to generated
 * XML.
 */
package coldfusion.tagext.html.form;

import coldfusion.sql.QueryTable;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class GridTagData extends FormFieldData
{
    String body;
    Element xml;
    String tag = "CFGRID";
    /**
     * This initial list is replaced in the constructor by the tag's own list.
     */
    ArrayList rows = new ArrayList();
    ArrayList columns = new ArrayList();
    String format = "html";
    String onChange = null;
    boolean autoWidth = false;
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
    String gridDataAlign = "Left";
    String rowHeight;
    String colHeaderFont;
    String colHeaderFontSize;
    boolean colHeaderItalic = false;
    boolean colHeaderBold = false;
    String colHeaderTextColor;
    String bgColor;
    String selectColor;
    String selectMode = "Browse";
    int maxRows;
    String deleteButton = "delete";
    boolean multiRowSelect = false;
    boolean collapsible = false;
    String groupField;
    String title = null;

    public GridTagData( GridTag tag )
    {
        super( tag );
        // The tag's body field is null at this point. GridTag assigns this object's body directly
        // after rendering XML.
        body = tag.body;
        rows = tag.rows;
        columns = tag.columns;
        format = tag.format;
        onChange = tag.onChange;
        autoWidth = tag.autoWidth;
        query = tag.query;
        queryName = tag.queryName;
        insert = tag.insert;
        delete = tag.delete;
        font = tag.font;
        fontSize = tag.fontSize;
        italic = tag.italic;
        bold = tag.bold;
        textColor = tag.textColor;
        href = tag.href;
        hrefKey = tag.hrefKey;
        target = tag.target;
        appendKey = tag.appendKey;
        gridDataAlign = tag.gridDataAlign;
        rowHeight = tag.rowHeight;
        colHeaderFont = tag.colHeaderFont;
        colHeaderFontSize = tag.colHeaderFontSize;
        colHeaderItalic = tag.colHeaderItalic;
        colHeaderBold = tag.colHeaderBold;
        colHeaderTextColor = tag.colHeaderTextColor;
        bgColor = tag.bgColor;
        selectColor = tag.selectColor;
        selectMode = tag.selectMode;
        maxRows = tag.maxRows;
        deleteButton = tag.deleteButton;
        multiRowSelect = tag.multiRowSelect;
        collapsible = tag.collapsible;
        groupField = tag.groupField;
        title = tag.title;
    }

    public String getTag()
    {
        return tag;
    }

    /**
     * Builds the same qualified name as GridTag.getName, for example "__CFGRID__f__g" for form "f"
     * and grid "g".
     */
    public String getName()
    {
        return "__CFGRID__" + _parentFormTag.name + "__" + name;
    }
}
