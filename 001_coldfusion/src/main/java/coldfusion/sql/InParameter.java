/*
 * Represents one input query parameter: it stores a value with an optional JDBC type code, type
 * name, scale and variable name, and binds the value into a prepared statement. Before binding,
 * the value is converted through Parameter's type mapping, then the setter is chosen from the type
 * code. getStatement renders the parameter as text, and equality defers to Parameter after an
 * instance check.
 */
package coldfusion.sql;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class InParameter extends Parameter {


    /**
     * <code>CFQUERYPARAM</code> tag attributes contributing to an
     * <code>IN</code> parameter.
     *
     * @param v       <code>value</code>
     * @param st      <code>sqltype</code>
     * @param sc      <code>scale</code>
     * @param stn     <code>sqltype_name</code>
     * @param dvname  <code>dbvarname</code>
     */
    public InParameter(Object v, int st, int sc, String stn, String dvname) {
        // The value is stored as given; conversion to the Java type of the type code happens later
        // in getMappingValues, called from setStatement or from equals.
        value = v;
        sqltype = st;
        scale = sc;
        sqltype_name = stn;
        dbvarname = dvname;
    }



    public void setStatement(Statement stmt, int position) throws SQLException {
        boolean useNamedParameter = false;
        PreparedStatement pstmt = (PreparedStatement) stmt;
        CallableStatement cstmt = null;
        // Mapping runs before the null check because it can itself produce null, for example a
        // DATE value that Cast._Date resolves to null.
        if (value != null) getMappingValues();
        if (value == null) pstmt.setNull(position, sqltype);
        else
        if (sqltype == Types.CLOB || sqltype == Types.SQLXML) {
            // CLOB and SQLXML have no case in the mapping, so the value must already be a String
            // or the cast throws ClassCastException; the stream length is the char count.
            char[] chrs = ((String) value).toCharArray();
            CharArrayReader reader = new CharArrayReader(chrs);
            pstmt.setCharacterStream(position, reader, chrs.length);
        }
        else if (sqltype == Types.NCLOB) {
            char[] chrs = ((String) value).toCharArray();
            CharArrayReader reader = new CharArrayReader(chrs);
            pstmt.setNCharacterStream(position, reader, chrs.length);
        }
        else if (sqltype == Types.LONGNVARCHAR || sqltype == Types.NCHAR ||
            sqltype == Types.NVARCHAR) {
            pstmt.setNString(position, (String) value);
        }
        else if (sqltype == Types.BLOB) {
            // BLOB is not converted by the mapping either, so only a byte[] value binds here.
            byte[] b = (byte[]) value;
            pstmt.setBinaryStream(position, new ByteArrayInputStream(b), b.length);
        }
        else if (sqltype == UNDEFINED_SQLTYPE) {
            // An undefined type code is checked before scale, so a scale given without a type code
            // is ignored; scale reaches setObject only when both are defined.
            pstmt.setObject(position, value);
        }
        else if (scale == UNDEFINED_SCALE) {
            pstmt.setObject(position, value, sqltype);
        }
        else pstmt.setObject(position, value, sqltype, scale);
    }


    public String getStatement() {
        // Builds text such as [type='IN', class='java.lang.String', value='abc', sqltype='12'] for
        // value abc, type code 12 and a null type name; a non-null type name replaces the number.
        StringBuffer b = new StringBuffer();
        b.append("[type='IN', ");
        if (value != null) {
            b.append("class='");
            b.append(value.getClass().getName());
            b.append("', ");
        }
        b.append("value='");
        if (value == null) b.append("null");
        else b.append(value.toString());
        b.append("'");
        if (sqltype != UNDEFINED_SQLTYPE) {
            b.append(", sqltype='");
            if (sqltype_name != null) b.append(sqltype_name);
            else b.append(sqltype);
            b.append("'");
        }
        if (scale != UNDEFINED_SCALE) {
            b.append(", scale='");
            b.append(scale);
            b.append("'");
        }
        b.append("]");
        return b.toString();
    }

    public Object getObject(){
        return value;
    }

    public int getSqltype(){
        return sqltype;
    }

    public String getSqltypeName(){
        return sqltype_name;
    }

    public int getScale(){
        return scale;
    }

    @Override
    public boolean equals(Object obj) {
        // Only another InParameter can match; Parameter.equals then maps both values in place
        // before comparing them.
        if (!(obj instanceof InParameter))
            return false;
        else
            return super.equals(obj);
    }
}
