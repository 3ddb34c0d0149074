/*
 * Base for query parameters: holds the value with its JDBC type code, type name, scale and
 * variable name, and converts user values into the Java types that match a type code. The static
 * getMappingValue switch casts through Cast per code and reports failures as
 * DataTypeMismatchException or, for TINYINT range errors, NumericValueOutOfRangeException; codes
 * without a case return the value unchanged. getMappingValues applies it to the stored value and
 * sets a flag that equals checks before mapping each side. hashCode instead normalises Strings and
 * Numbers per type code without mapping, so unmapped values still hash consistently.
 */
package coldfusion.sql;

import coldfusion.runtime.Cast;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.OleDateTime;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;

public abstract class Parameter implements Serializable
{

    /**
     * Sentinels meaning no type code, no scale or no type name was given; subclasses and the hash
     * logic test against them.
     */
    public final static int UNDEFINED_SQLTYPE = -1234;
    public final static int UNDEFINED_SCALE = -1;
    public final static String UNDEFINED_SQLTYPE_NAME = "__UNDEFINED";

    protected Object value = null;
    protected String sqltype_name = UNDEFINED_SQLTYPE_NAME;
    protected int sqltype = UNDEFINED_SQLTYPE;
    protected int scale = UNDEFINED_SCALE;
    protected String dbvarname = null;
	/**
	 * Set once getMappingValues finishes without throwing, so equals does not map an already
	 * mapped value again.
	 */
	private boolean valMapped;

    abstract public void setStatement(Statement stmt, int position) throws SQLException;

    abstract public String getStatement();

    public String getDbVarName() {
        return dbvarname;
    }

    /**
     * Call getMappingValue to map user data values to sql/db values as per the sqltype and datatype mapping rules.
     * Store the return data as this.value for further processing.
     *
     * @throws SQLException
     */
    public void getMappingValues() throws SQLException {
        // A null value stays null but still counts as mapped.
        if (value != null) {
            value = getMappingValue(value, sqltype);
        }
        valMapped = true;
    }

    /**
     * This function takes user data value and sqltype as input and maps them to the matching Java type.
     *
     * @param value user data value
     * @param sqltype sqltype value as per java.sql.Types
     * @return value after data type mapping has been done
     * @throws SQLException
     */
    public static Object getMappingValue( Object value, int sqltype ) throws SQLException {
        return Parameter.getMappingValue( value, sqltype, null );
    }

    public static Object getMappingValue( Object value, int sqltype, String sqlTypeName ) throws SQLException {
        try {
            // A thread-local flag in Cast is switched off for the whole conversion; the finally
            // block sets it back to true on every exit, including the early byte[] return and
            // every thrown mismatch.
            Cast.parseDateInThread.set(false);
            switch (sqltype) {
                case Types.BIT:
                    try {
                        value = Cast._cast(value, Boolean.class);

                    }catch(Exception ex) {
                        throw new DataTypeMismatchException(value, "CF_SQL_BIT");
                    }
                    break;

                case Types.TINYINT:
                    try {
                        value = Cast._cast(value, Integer.class);
                        // TINYINT accepts 0..255 after the integer cast, so inputs such as 300 or
                        // -1 raise NumericValueOutOfRangeException.
                        int val = (Integer)value;
                        if(val > 255 || val < 0) {
                            throw new NumericValueOutOfRangeException(value, "CF_SQL_TINYINT");
                        }
                    } catch (Exception ex) {
                        // The range exception is thrown inside this same try, so it is rethrown
                        // here instead of being reported as a type mismatch.
                        if(ex instanceof NumericValueOutOfRangeException) {
                            throw (NumericValueOutOfRangeException)ex;
                        }
                        // When the cast fails, value still holds the caller's input because the
                        // assignment never happened, so every mismatch exception reports the
                        // original input.
                        throw new DataTypeMismatchException(value, "CF_SQL_TINYINT");
                    }
                    break;

                case Types.SMALLINT:
                    try {
                        value = Cast._cast(value, Integer.class);
                    } catch (Exception ex) {
                        throw new DataTypeMismatchException(value, "CF_SQL_SMALLINT");
                    }
                    break;

                case Types.REAL:
                    try {
                        value = Cast._cast(value, Float.class);
                    } catch (Exception ex) {
                        throw new DataTypeMismatchException(value, "CF_SQL_REAL");
                    }
                    break;

                case Types.DOUBLE:
                    //fall through
                case Types.FLOAT:
                    try {
                        value = Cast._cast(value, Double.class);
                    } catch (Exception ex) {
                        // DOUBLE and FLOAT share one cast; this chain only selects the label the
                        // exception carries.
                        if (sqltype == Types.FLOAT) {
                            throw new DataTypeMismatchException(value, "CF_SQL_FLOAT");
                        } else if (sqltype == Types.DOUBLE) {
                            throw new DataTypeMismatchException(value, "CF_SQL_DOUBLE");
                        }
                    }
                    break;

                case Types.BIGINT:
                    try {
                        value = Cast._cast(value, Long.class);
                    } catch (Exception ex) {
                        throw new DataTypeMismatchException(value, "CF_SQL_BIGINT");
                    }
                    break;

                case Types.INTEGER:
                    try {
                        value = Cast._cast(value, Integer.class);
                    } catch (Exception ex) {
                        throw new DataTypeMismatchException(value, "CF_SQL_INTEGER");
                    }
                    break;

                case Types.DECIMAL:
                    //fall through
                case Types.NUMERIC:
                    try {
                        value = Cast._cast(value, BigDecimal.class);
                    } catch (Exception ex) {
                        if (sqltype == Types.DECIMAL) {
                            throw new DataTypeMismatchException(value, "CF_SQL_DECIMAL");
                        } else if (sqltype == Types.NUMERIC) {
                            throw new DataTypeMismatchException(value, "CF_SQL_NUMERIC");
                        }
                    }
                    break;

                case Types.CHAR:
                    //fall through
                case Types.LONGVARCHAR:
                    //fall through
                case Types.LONGNVARCHAR:
                    //fall through
                case Types.VARCHAR:
                    //fall through
                case Types.NCHAR:
                    //fall through
                    case Types.NVARCHAR:
                    try {
                        value = Cast._cast(value, String.class);
                    } catch (Exception ex) {
                        // Six character codes share one String cast; the chain only picks the
                        // label for the failing code.
                        if (sqltype == Types.CHAR) {
                            throw new DataTypeMismatchException(value, "CF_SQL_CHAR");
                        } else if (sqltype == Types.VARCHAR) {
                            throw new DataTypeMismatchException(value, "CF_SQL_VARCHAR");
                        } else if (sqltype == Types.LONGVARCHAR) {
                            throw new DataTypeMismatchException(value, "CF_SQL_LONGVARCHAR");
                        } else if (sqltype == Types.LONGNVARCHAR) {
                            throw new DataTypeMismatchException(value, "CF_SQL_LONGNVARCHAR");
                        } else if (sqltype == Types.NCHAR) {
                            throw new DataTypeMismatchException(value, "CF_SQL_NCHAR");
                        } else if (sqltype == Types.NVARCHAR) {
                            throw new DataTypeMismatchException(value, "CF_SQL_NVARCHAR");
                        }
                    }

                    break;

                case Types.VARBINARY:
                    //fall through
                case Types.BINARY:
                    //fall through
                case Types.LONGVARBINARY:
                    // A boxed Byte[] is unboxed element by element, e.g. {1, 2} becomes byte[]{1,
                    // 2}; a primitive byte[] is returned at once and null stays null.
                    if (value instanceof Byte[]) {
                        int len = ((Byte[]) value).length;
                        byte[] b = new byte[len];
                        for (int i = 0; i < len; i++) {
                            b[i] = ((Byte[]) value)[i].byteValue();
                        }
                        value = b;
                    }
                    else if (value instanceof byte[]) {
                        return value;
                    } else if (value == null) {
                        // do nothing value is already null.
                    } else if (sqltype == Types.BINARY) {
                        // Any other object type is rejected with the label of its code.
                        throw new DataTypeMismatchException(value, "CF_SQL_BINARY");
                    } else if (sqltype == Types.VARBINARY) {
                        throw new DataTypeMismatchException(value, "CF_SQL_VARBINARY");
                    } else if (sqltype == Types.LONGVARBINARY) {
                        throw new DataTypeMismatchException(value, "CF_SQL_LONGBINARY");
                    }
                    break;

                case Types.DATE:
                    try {
                        // With type name DATETIME in any case the date is wrapped in an
                        // OleDateTime; otherwise it becomes a java.sql.Date with the same
                        // millisecond value, and a date that Cast._Date resolves to null maps to
                        // null.
                        if( "DATETIME".equalsIgnoreCase( sqlTypeName ) ) {
                            value =  new OleDateTime( Cast._Date(value) );
                        } else {
                            Date dateVal = Cast._Date(value);
                            value = dateVal == null ? null : new java.sql.Date(Cast._Date(value).getTime());
                        }
                    } catch (Exception e) {
                        throw new DataTypeMismatchException(value, "CF_SQL_DATE");
                    }
                    break;
                case Types.TIME:
                    try {
                        // TIME keeps the full millisecond value of the parsed date, as TIMESTAMP
                        // does below; a null parse result maps to null.
                        Date dateVal = Cast._Date(value);
                        value = dateVal == null ? null : new Time(Cast._Date(value).getTime());
                    } catch (Exception e) {
                        throw new DataTypeMismatchException(value, "CF_SQL_TIME");
                    }
                    break;
                case Types.TIMESTAMP:
                    try {
                        Date dateVal = Cast._Date(value);
                        value = dateVal == null ? null : new Timestamp(Cast._Date(value).getTime());

                    } catch (Exception e) {
                        throw new DataTypeMismatchException(value, "CF_SQL_TIMESTAMP");
                    }
                    break;
            }
            // Codes without a case, such as BLOB, CLOB or UNDEFINED_SQLTYPE, arrive here with the
            // value unchanged.
            return value;
        } finally{
            Cast.parseDateInThread.set(true);
        }


    }

    /**
     * Carries the rejected value and the CF_SQL_ label of the requested type.
     */
    public static class DataTypeMismatchException extends coldfusion.runtime.DatabaseException {
		private static final long serialVersionUID = 1L;
		public Object value;
        public String sql_type;

        DataTypeMismatchException(Object value, String sql_type) {
            this.value = value;
            this.sql_type = sql_type;
        }
    }


    /**
     * Raised only for TINYINT values outside 0..255; sql_type holds the label String passed to the
     * constructor.
     */
    public static class NumericValueOutOfRangeException extends coldfusion.runtime.DatabaseException {
        
		private static final long serialVersionUID = 1L;

		public Object value;
        public Object sql_type;

        NumericValueOutOfRangeException(Object value, String sql_type) {
            this.value = value;
            this.sql_type = sql_type;
        }
    }

    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == null || !(obj instanceof Parameter))
            return result;

        Parameter cParam = (Parameter) obj;
        // Both sides are mapped in place first, so equals can change stored values; a swallowed
        // SQLException leaves that value as given and its flag unset, so a later equals tries
        // again.
        if(!valMapped){
    	    try { this.getMappingValues(); }catch(SQLException e){}
        }
        if(!cParam.valMapped){
    	    try { cParam.getMappingValues(); }catch(SQLException e){}
        }

        // Type code and scale must match before values are examined; two null values with equal
        // code and scale are equal.
        if (sqltype != cParam.sqltype
                || scale != cParam.scale)
            return result;

        if (value == null && cParam.value == null)
            return true;

        if (value == null || cParam.value == null)
            return false;

        // check values
        switch (sqltype) {
            // Binary values compare by content; a byte[] against a Byte[] leaves result false.
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                if(value instanceof byte[] && cParam.value instanceof byte[]) {
                    result = Arrays.equals((byte[]) value, (byte[]) cParam.value);
                }else if(value instanceof Byte[] && cParam.value instanceof Byte[]) {
                    result = Arrays.equals((Byte[]) value, (Byte[]) cParam.value);
                }
                break;
            default:
                // Other codes rely on the equals of the mapped types, e.g. INTEGER inputs on both
                // sides have already passed through Cast._cast(..., Integer.class).
                result = value.equals(cParam.value);
                break;
        }
        return result;
    }

    public int hashCode() {
        if (value != null) {
            // Arrays hash by identity, so every binary value hashes to 0 to stay consistent with
            // the content comparison in equals.
            if(value instanceof byte[] || value instanceof Byte[]){
                return 0;
            }
            // Hashing does not map the value; getHashCodeFromSqlType converts Strings and Numbers
            // to the type of the code instead, and any Throwable there, such as a
            // NumberFormatException for abc under INTEGER, falls back to value.hashCode().
            if (sqltype != UNDEFINED_SQLTYPE) {
                try {
                    return this.getHashCodeFromSqlType();
                } catch (Throwable e) {
                }
            }
            return value.hashCode();
        }
        // Null values hash to 0, matching equals, where two nulls with the same code and scale are
        // equal.
        return 0;
    }

    private int getHashCodeFromSqlType() {
        switch (sqltype) {
            // BIGINT narrows Numbers through longValue, e.g. Double 2.9 hashes as Long 2, which is
            // 2; a String must parse as a long.
            case Types.BIGINT:
                if(value instanceof String)
                    return new Long(value.toString()).hashCode();
                else if(value instanceof Number)
                    return new Long(((Number)value).longValue()).hashCode();
                return value.hashCode();
            // FLOAT and REAL both hash as Float, while DOUBLE hashes as Double.
            case Types.FLOAT:
                return getFloatHashCode(value);
            case Types.DOUBLE:
                if(value instanceof String)
                    return new Double(value.toString()).hashCode();
                else if(value instanceof Number)
                    return new Double(((Number)value).doubleValue()).hashCode();
                return value.hashCode();
            case Types.REAL:
                return getFloatHashCode(value);
            case Types.TINYINT:
                return getByteHashCode(value);
            case Types.SMALLINT:
                return getShortHashCode(value);
            case Types.DECIMAL:
                return getBigDecimalHashCode(value);
            case Types.NUMERIC:
                return getBigDecimalHashCode(value);
            // INTEGER hashes String 5 and Integer 5 alike, as Integer 5, giving 5.
            case Types.INTEGER:
                if(value instanceof String)
                    return new Integer(value.toString()).hashCode();
                else if(value instanceof Number)
                    return new Integer(((Number)value).intValue()).hashCode();
                return value.hashCode();
            // Other codes, including CHAR, DATE and BIT, use the value's own hash.
            default:
                return value.hashCode();
        }
    }

    /**
     * Strings and Numbers are parsed exactly from their text, as the mapping does. BigDecimal
     * hashes depend on scale, so "1.0" and "1" hash differently.
     */
    private int getBigDecimalHashCode(Object value) {
        // Numbers become BigDecimal through toString, so Double 0.1 yields BigDecimal 0.1 rather
        // than its binary expansion.
        if(value instanceof String)
            return new BigDecimal(value.toString()).hashCode();
        else if(value instanceof Number)
            return new BigDecimal(value.toString()).hashCode();
        return value.hashCode();
    }

    private int getFloatHashCode(Object value) {
        // Numbers narrow through floatValue, so a Double loses precision before hashing.
        if(value instanceof String)
            return new Float(value.toString()).hashCode();
        else if(value instanceof Number)
            return new Float(((Number) value).floatValue()).hashCode();
        return value.hashCode();
    }

    private int getShortHashCode(Object value) {
        // Numbers narrow through shortValue, e.g. Integer 70000 becomes 4464 (70000 minus 65536)
        // and hashes as 4464; a String must parse as a short, so 70000 as text throws and hashCode
        // falls back.
        if(value instanceof String)
            return new Short(value.toString()).hashCode();
        else if(value instanceof Number)
            return new Short(((Number) value).shortValue()).hashCode();
        return value.hashCode();
    }

    /**
     * Narrows to byte: Integer 200 and String "200" hash as -56.
     */
    private int getByteHashCode(Object value) {
        // A String is parsed as an Integer first, so non-numeric text throws and hashCode falls
        // back to the String's own hash.
        if(value instanceof String)
            return new Byte(new Integer(value.toString()).byteValue()).hashCode();
        else if(value instanceof Number)
            return new Byte(((Number) value).byteValue()).hashCode();
        return value.hashCode();
    }
}
