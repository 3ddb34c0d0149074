/*
 * Implements the cfdbinfo tag, which reads database metadata through the QueryTag datasource
 * plumbing and publishes the result as a query under the tag's name. Setters store type, table and
 * pattern and reject blank values; doStartTag requires a name, runs the QueryTag start sequence
 * and then cross-checks the attributes against the chosen type. doEndTag picks the
 * DatabaseMetaDataUtil call that matches the type, stores the resulting Table and clears the
 * attributes even on failure. The two inner exception classes report a misused attribute and an
 * unknown type.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.NeoException;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.sql.DatabaseMetaDataUtil;
import coldfusion.sql.Table;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.MissingAttributeException;

import jakarta.servlet.jsp.JspException;

import java.security.Permission;
import java.sql.SQLException;

public class DBInfoTag extends QueryTag
{
    private static final long serialVersionUID = 1L;
    /**
     * One permission object is shared by all instances and returned by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfdbinfo");

    protected String type;
    protected String tablename;
    protected String pattern;
    /**
     * Recreated in each doStartTag and given the SQL implementation only inside fetchDBMetaData,
     * so it is unusable before doEndTag.
     */
    protected DatabaseMetaDataUtil dbMetaDataUtil = null;

    @Override
    protected Permission getPermission()
    {
        return tp;
    }


    public void setType(String type)
    {
        // Trims before testing, so a value of "   " is rejected the same as null; the stored value
        // keeps its original spacing.
        if(type == null || type.trim().length() == 0) {
            throw new QueryTag.InvalidAttributeValueException("type");
        }
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public void setTable(String name)
    {
        if(name == null || name.trim().length() == 0) {
            throw new QueryTag.InvalidAttributeValueException("table");
        }
        this.tablename = name;
    }

    public String getTable()
    {
        return tablename;
    }

    public void setPattern(String pattern)
    {

        if (pattern == null || pattern.trim().length() == 0) {
            throw new QueryTag.InvalidAttributeValueException("pattern");
        }
        this.pattern = pattern;

    }

    public String getPattern()
    {
        return pattern;
    }

    

    @Override
    public void release()
    {
        // Only the three cfdbinfo attributes are cleared here; name, datasource and dbMetaDataUtil
        // are left as they are.
        tablename = null;
        type = null;
        pattern = null;
    }

    @Override
    public int doStartTag() throws JspException
    {
        dbMetaDataUtil = new DatabaseMetaDataUtil();
        onTagStart();
        // Unlike cfquery, a name is mandatory because the result is only reachable through the
        // page attribute set in doEndTag.
        if (this.name == null || this.name.trim().length() == 0) {
            throw new QueryTag.InvalidAttributeValueException("name");
        }


        int val = super.doStartTag();
        // Attribute checks run after the superclass start so that datasource and impl are set up
        // before impl.validate below.
        validate();
        // Any unknown type fails here, so fetchDBMetaData never sees a type it cannot dispatch.
        validateAttributes();

            try {
                impl.validate();
            } catch (SQLException ex) {
                // The SQLException is wrapped together with the datasource name so the error
                // identifies which datasource failed.
                throw new QueryTag.DataSourceException(ex, datasource.toString());
            }


        // A buffered body request is turned into a plain body include.
        return val == EVAL_BODY_BUFFERED ? EVAL_BODY_INCLUDE : val;
    }

    @Override
    public int doAfterBody() throws JspException
    {
        // The body is evaluated at most once.
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException
    {
        try {
            // The Table is stored as the tag's query result first, so resultTable holds it when it
            // is published under name below.
            this.setQueryResult(fetchDBMetaData());

            if (this.name != null) {
                pageContext.setAttribute(this.name, this.resultTable);
            }

        } catch (final RequestTimedOutException ex) {
            // Timeouts are rethrown with this tag's name attached before the generic SQL handler
            // can catch anything.
            throw this.setRequestTimedOutTagName(ex);
        } catch (final SQLException ex) {
            throw new QueryTag.DatabaseQueryException(ex, impl, datasource);
        } finally {
            // Runs on success and on every exception, so the attributes are cleared before
            // onTagEnd and before any error propagates.
            release();
        }
        onTagEnd();
        // The rest of the page keeps running.
        return EVAL_PAGE;
    }

    protected Table fetchDBMetaData() throws SQLException
    {
        Table resultTable = null;
        dbMetaDataUtil.setSqlImpl(impl);

        // Type matching ignores case, so "Tables" and "TABLES" both reach getTables; e.g.
        // type="columns", table="ORDERS", pattern="ID%" calls getColumns("ORDERS", "ID%").
        if (type.equalsIgnoreCase("version")) {
            resultTable = dbMetaDataUtil.getVersion();
        } else if (type.equalsIgnoreCase("tables")) {
            // pattern may be null here because validateAttributes never requires it for tables or
            // procedures.
            resultTable = dbMetaDataUtil.getTables(pattern);
        } else if (type.equalsIgnoreCase("procedures")) {
            resultTable = dbMetaDataUtil.getProcedures(pattern);
        } else if (type.equalsIgnoreCase("index")) {
            resultTable = dbMetaDataUtil.getIndex(tablename);
        } else if(type.equalsIgnoreCase("foreignkeys")) {
            resultTable = dbMetaDataUtil.getForeignkeys(tablename);
        } else if (type.equalsIgnoreCase("columns")) {
            resultTable = dbMetaDataUtil.getColumns(tablename, pattern);
        } else if (type.equalsIgnoreCase("dbnames")) {
            resultTable = dbMetaDataUtil.getDbNames();
        } else if (type.equalsIgnoreCase("clientinfo")) {
            // Returns null only for a type that validateAttributes would already have rejected.
            resultTable = dbMetaDataUtil.getClientInfo();
        }
        return resultTable;
    }

    private void validateAttributes() throws DBInfoAttributeException
    {
        // The branches must match those in fetchDBMetaData; a type added there needs a branch here
        // or it is thrown out as invalid.
        if (type.equalsIgnoreCase("version")) {
            if (pattern != null) {
                throw new DBInfoAttributeException("version", "pattern");
            } else if (tablename != null) {
                throw new DBInfoAttributeException("version", "table");
            }
        } else if (type.equalsIgnoreCase("tables")) {
            if (tablename != null) {
                throw new DBInfoAttributeException("tables", "table");
            }
        } else if (type.equalsIgnoreCase("procedures")) {
            if (tablename != null) {
                throw new DBInfoAttributeException("procedures", "table");
            }

        } else if (type.equalsIgnoreCase("index")) {
            if (pattern != null) {
                throw new DBInfoAttributeException("index", "pattern");
            } else if (tablename == null) {
                throw new MissingAttributeException("table");
            }


        } else if(type.equalsIgnoreCase("foreignkeys")) {
            if(pattern != null) {
                throw new DBInfoAttributeException("foreignkeys", "pattern");
            } else if(tablename == null) {
                throw new MissingAttributeException("table");
            }
        } else if (type.equalsIgnoreCase("dbnames")) {
            if (pattern != null) {
                throw new DBInfoAttributeException("dbnames", "pattern");
            } else if (tablename != null) {
                throw new DBInfoAttributeException("dbnames", "table");
            }
        } else if (type.equalsIgnoreCase("columns")) {
            // columns is the only type that accepts both table and pattern; pattern stays
            // optional.
            if (tablename == null) {
                throw new MissingAttributeException("table");
            }
        } else if (!type.equalsIgnoreCase("clientinfo")) {
            throw new InvalidTypeException(type);
        }
    }
    /**
     * Non-static inner class, so each instance is tied to the DBInfoTag that threw it.
     */
    public class DBInfoAttributeException extends NeoException {
        protected String type;
        protected String attribute;

        DBInfoAttributeException(String type, String attribute) {
            this.type = type;
            this.attribute = attribute;
        }

        @Override
        public String getType() {
            return type;
        }

        public String getAttribute() {
            return attribute;
        }
    }
    public class InvalidTypeException extends NeoException {

        protected String type;

        InvalidTypeException(String type) {
            this.type = type;
        }

        @Override
        public String getType() {
            return type;
        }
    }
}
