/*
 * Wraps a JDBC CallableStatement. The driver statement is kept in the inherited st field, and
 * every CallableStatement method is forwarded to it. Each method first calls the inherited
 * isClosed(). If that reports true, the method throws an SQLException with the message "Statement
 * is closed". Otherwise it casts st back to CallableStatement and passes its arguments through
 * unchanged, returning whatever the driver returns. The class adds no state of its own, and
 * release() is its only lifecycle step. A typical call order is: register OUT parameters, bind
 * inputs, execute through the inherited methods, then read outputs and check wasNull.
 */
package io.github.dalrinix.guiplayershop.internal.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Final class that adds only the stored-procedure half of JDBC. Index-based setters and execution
 * come from CachedPreparedStatement, and the methods below cover the named setters, OUT-parameter
 * registration and result getters. None of these methods keeps a copy of any value, so every read
 * goes straight to the driver statement held in st.
 */
public final class CachedCallableStatement extends CachedPreparedStatement implements CallableStatement {

    /**
     * The argument is typed as CallableStatement but is handed to the parent as a plain statement.
     * The casts in every method below rely on st still holding this same object, so nothing else
     * should replace st with a statement of another type.
     */
    public CachedCallableStatement(String sql, CallableStatement st) {
        super(sql, st);
    }

    /**
     * Ends the wrapper's life. The steps run in order: close the driver statement, drop the
     * reference, then clear the listener. If close() throws, the method exits at that point, so st
     * is not nulled and the listener stays registered.
     */
    @Override
    public void release() throws SQLException {
        // Runs while st still refers to the driver statement. Nulling the field first would make
        // this call fail with a NullPointerException and leave the driver statement open.
        st.close();
        // After this line st is null, so any later delegate call that gets past the isClosed()
        // check would fail when it dereferences st. Callers must treat a released wrapper as
        // unusable.
        st = null;
        // Removes the listener that was installed on the inherited side, so the released wrapper
        // stops reporting events to it.
        setStatementListener(null);
    }

    /**
     * First of the index-based OUT-parameter getters. As in the rest of the class, the closed
     * check comes before the cast, so a closed wrapper reports a clear SQLException instead of
     * reaching the driver.
     */
    @Override
    public String getString(int position) throws SQLException {
        // The inherited isClosed() decides this. This class does not track closure itself, so any
        // change to what closed means has to be made in the parent.
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            // Indexes are 1-based under JDBC. For example, after registerOutParameter(2,
            // Types.VARCHAR) and an execute, getString(2) returns the value the procedure wrote to
            // its second parameter.
            return ((CallableStatement) this.st).getString(position);
        }
    }

    /**
     * JDBC returns false when the OUT value is SQL NULL. Call wasNull() straight afterwards to
     * tell a real false from a missing value.
     */
    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBoolean(parameterIndex);
        }
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getByte(parameterIndex);
        }
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getShort(parameterIndex);
        }
    }

    /**
     * A SQL NULL comes back as 0, the same as a stored zero. For example, getInt(1) returns 0 in
     * both cases, and only wasNull() separates them.
     */
    @Override
    public int getInt(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getInt(parameterIndex);
        }
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getLong(parameterIndex);
        }
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getFloat(parameterIndex);
        }
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getDouble(parameterIndex);
        }
    }

    /**
     * This is the JDBC form that takes an explicit scale, which the JDBC interface marks as
     * deprecated. The scale is forwarded unchanged, so rounding and scale handling are left to the
     * driver.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBigDecimal(parameterIndex, scale);
        }
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBytes(parameterIndex);
        }
    }

    /**
     * The date is built by the driver in the JVM's default time zone. The Calendar overload
     * further down lets callers pick another zone.
     */
    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getDate(parameterIndex);
        }
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getTime(parameterIndex);
        }
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getTimestamp(parameterIndex);
        }
    }

    /**
     * Returns the driver's default Java mapping for the registered SQL type, so the runtime class
     * depends on the driver. Use the Class-typed overload at the end of the class to request a
     * specific type.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getObject(parameterIndex);
        }
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBigDecimal(parameterIndex);
        }
    }

    /**
     * The type map is passed to the driver unchanged. It only affects user-defined SQL types and
     * does not change how built-in types such as INTEGER are read.
     */
    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getObject(parameterIndex, map);
        }
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getRef(parameterIndex);
        }
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBlob(parameterIndex);
        }
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getClob(parameterIndex);
        }
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getArray(parameterIndex);
        }
    }

    /**
     * The Calendar supplies the time zone used to build the date. For example, a UTC calendar
     * makes the driver interpret the stored date in UTC instead of the JVM default.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getDate(parameterIndex, cal);
        }
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getTime(parameterIndex, cal);
        }
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getTimestamp(parameterIndex, cal);
        }
    }

    /**
     * An OUT parameter must be registered before execution so the driver knows its SQL type. For
     * example, registerOutParameter(1, Types.INTEGER) must come before execute() if getInt(1) is
     * to work afterwards.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).registerOutParameter(parameterIndex, sqlType);
        }
    }

    /**
     * The scale is the number of digits after the decimal point for DECIMAL or NUMERIC. For
     * example, a scale of 2 suits money values, so 12.5 is read back as 12.50 through
     * getBigDecimal.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).registerOutParameter(parameterIndex, sqlType, scale);
        }
    }

    /**
     * The type name is used for user-defined, REF and similar types, where the numeric sqlType
     * alone does not identify the SQL type.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).registerOutParameter(parameterIndex, sqlType, typeName);
        }
    }

    /**
     * Refers to the most recent getter call on the same driver statement. Any getter through this
     * wrapper reaches that statement, so checking here right after the getter gives the expected
     * answer, and a second getter in between changes it.
     */
    @Override
    public boolean wasNull() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).wasNull();
        }
    }

    /**
     * Named counterpart of the index form. Whether parameter names are supported at all is up to
     * the driver, which reports an SQLException if it cannot resolve the name.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).registerOutParameter(parameterName, sqlType);
        }
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).registerOutParameter(parameterName, sqlType, scale);
        }
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).registerOutParameter(parameterName, sqlType, typeName);
        }
    }

    /**
     * Returns a java.net.URL built by the driver from the parameter value, and any error is raised
     * by the driver.
     */
    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getURL(parameterIndex);
        }
    }

    /**
     * First of the named setters. The index-based setters are declared by PreparedStatement rather
     * than redeclared here, so this class only adds the forms keyed by parameter name.
     */
    @Override
    public void setURL(String parameterName, URL value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setURL(parameterName, value);
        }
    }

    /**
     * Binds SQL NULL. The sqlType must still describe the parameter's type, because a bare null
     * carries no type for the driver to use.
     */
    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setNull(parameterName, sqlType);
        }
    }

    @Override
    public void setBoolean(String parameterName, boolean value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBoolean(parameterName, value);
        }
    }

    @Override
    public void setByte(String parameterName, byte value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setByte(parameterName, value);
        }
    }

    @Override
    public void setShort(String parameterName, short value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setShort(parameterName, value);
        }
    }

    @Override
    public void setDouble(String parameterName, double value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setDouble(parameterName, value);
        }
    }

    @Override
    public void setFloat(String parameterName, float value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setFloat(parameterName, value);
        }
    }

    @Override
    public void setInt(String parameterName, int value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setInt(parameterName, value);
        }
    }

    @Override
    public void setLong(String parameterName, long value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setLong(parameterName, value);
        }
    }

    /**
     * A null BigDecimal is forwarded as is. Under the usual JDBC rules the driver stores that as
     * SQL NULL rather than rejecting it.
     */
    @Override
    public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBigDecimal(parameterName, value);
        }
    }

    /**
     * The value is passed through without trimming or a length check, so limits on column or
     * parameter length are enforced by the database.
     */
    @Override
    public void setString(String parameterName, String value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setString(parameterName, value);
        }
    }

    @Override
    public void setBytes(String parameterName, byte[] value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBytes(parameterName, value);
        }
    }

    @Override
    public void setDate(String parameterName, Date value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setDate(parameterName, value);
        }
    }

    @Override
    public void setTime(String parameterName, Time value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setTime(parameterName, value);
        }
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setTimestamp(parameterName, value);
        }
    }

    /**
     * The length is an int here. The overload with a long length further down covers larger
     * streams. The stream is read by the driver, so it must stay open until the statement has
     * executed.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream stream, int length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setAsciiStream(parameterName, stream, length);
        }
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream stream, int length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBinaryStream(parameterName, stream, length);
        }
    }

    /**
     * With no target type, the driver chooses the SQL type from the Java class of the value. For
     * example, an Integer is usually bound as INTEGER.
     */
    @Override
    public void setObject(String parameterName, Object value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setObject(parameterName, value);
        }
    }

    @Override
    public void setObject(String parameterName, Object value, int targetSqlType) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setObject(parameterName, value, targetSqlType);
        }
    }

    /**
     * The scale only matters for DECIMAL and NUMERIC targets, or for stream and reader values
     * where it gives a length. Otherwise the driver ignores it.
     */
    @Override
    public void setObject(String parameterName, Object value, int targetSqlType, int scale) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setObject(parameterName, value, targetSqlType, scale);
        }
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setCharacterStream(parameterName, reader, length);
        }
    }

    /**
     * The Calendar supplies the zone used to convert the date before it is sent. This mirrors the
     * Calendar getters above, so the same zone should be used in both directions.
     */
    @Override
    public void setDate(String parameterName, Date value, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setDate(parameterName, value, cal);
        }
    }

    @Override
    public void setTime(String parameterName, Time value, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setTime(parameterName, value, cal);
        }
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp value, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setTimestamp(parameterName, value, cal);
        }
    }

    /**
     * The type name is used for user-defined and REF types, where the numeric sqlType alone does
     * not name the SQL type.
     */
    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setNull(parameterName, sqlType, typeName);
        }
    }

    /**
     * Start of the named getters. They follow the same order of steps as the index getters above:
     * check closed, cast, forward by parameter name.
     */
    @Override
    public String getString(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getString(parameterName);
        }
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBoolean(parameterName);
        }
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getByte(parameterName);
        }
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getShort(parameterName);
        }
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getInt(parameterName);
        }
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getLong(parameterName);
        }
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getFloat(parameterName);
        }
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getDouble(parameterName);
        }
    }

    /**
     * Returns the array the driver hands back; no copy is made here. A SQL NULL value yields null.
     */
    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBytes(parameterName);
        }
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getDate(parameterName);
        }
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getTime(parameterName);
        }
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getTimestamp(parameterName);
        }
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getObject(parameterName);
        }
    }

    /**
     * The named form has no scale argument. Precision comes from the value the driver returns, or
     * from the scale given when the parameter was registered.
     */
    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBigDecimal(parameterName);
        }
    }

    /**
     * Same type-map rules as the index-based overload, but the parameter is chosen by name.
     */
    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getObject(parameterName, map);
        }
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getRef(parameterName);
        }
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getBlob(parameterName);
        }
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getClob(parameterName);
        }
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getArray(parameterName);
        }
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getDate(parameterName, cal);
        }
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getTime(parameterName, cal);
        }
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getTimestamp(parameterName, cal);
        }
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getURL(parameterName);
        }
    }

    /**
     * A RowId is only meaningful for the database that produced it, so the returned value should
     * not be kept past the statement's use.
     */
    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getRowId(parameterIndex);
        }
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getRowId(parameterName);
        }
    }

    @Override
    public void setRowId(String parameterName, RowId value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setRowId(parameterName, value);
        }
    }

    /**
     * Binds national-character data. The driver decides the encoding, and this method adds no
     * conversion of its own.
     */
    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setNString(parameterName, value);
        }
    }

    /**
     * The length is counted in characters, not bytes. The reader is consumed by the driver when
     * the statement executes.
     */
    @Override
    public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setNCharacterStream(parameterName, reader, length);
        }
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setNClob(parameterName, value);
        }
    }

    /**
     * Streams CLOB content from the reader. The length tells the driver how many characters to
     * expect, and it may reject input of another length.
     */
    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setClob(parameterName, reader, length);
        }
    }

    @Override
    public void setBlob(String parameterName, InputStream stream, long length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBlob(parameterName, stream, length);
        }
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setNClob(parameterName, reader, length);
        }
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getNClob(parameterIndex);
        }
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getNClob(parameterName);
        }
    }

    /**
     * The SQLXML object is handed over as is. Under JDBC it has to be filled in before execution.
     */
    @Override
    public void setSQLXML(String parameterName, SQLXML value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setSQLXML(parameterName, value);
        }
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getSQLXML(parameterIndex);
        }
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getSQLXML(parameterName);
        }
    }

    /**
     * Reads national-character OUT data as a Java String. The conversion is done entirely by the
     * driver.
     */
    @Override
    public String getNString(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getNString(parameterIndex);
        }
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getNString(parameterName);
        }
    }

    /**
     * The reader comes from the driver and can depend on the statement still being open, so it
     * should be consumed before release().
     */
    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getNCharacterStream(parameterIndex);
        }
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getNCharacterStream(parameterName);
        }
    }

    /**
     * Character-stream counterpart of getString. The Reader is owned by the driver, and it is the
     * caller's job to read it before later calls on the statement.
     */
    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getCharacterStream(parameterIndex);
        }
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getCharacterStream(parameterName);
        }
    }

    /**
     * Takes an existing Blob object. The InputStream overloads below let the driver build the BLOB
     * from raw bytes instead.
     */
    @Override
    public void setBlob(String parameterName, Blob value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBlob(parameterName, value);
        }
    }

    @Override
    public void setClob(String parameterName, Clob value) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setClob(parameterName, value);
        }
    }

    /**
     * Long-length stream setter for values whose size exceeds the int overload above. For example,
     * a 3,000,000,000-byte stream needs this form.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream stream, long length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setAsciiStream(parameterName, stream, length);
        }
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream stream, long length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBinaryStream(parameterName, stream, length);
        }
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setCharacterStream(parameterName, reader, length);
        }
    }

    /**
     * No length is given, so the driver reads until the stream ends. Some drivers handle this less
     * efficiently than when the length is known.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream stream) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setAsciiStream(parameterName, stream);
        }
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream stream) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBinaryStream(parameterName, stream);
        }
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setCharacterStream(parameterName, reader);
        }
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setNCharacterStream(parameterName, reader);
        }
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setClob(parameterName, reader);
        }
    }

    @Override
    public void setBlob(String parameterName, InputStream stream) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setBlob(parameterName, stream);
        }
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            ((CallableStatement) this.st).setNClob(parameterName, reader);
        }
    }

    /**
     * Asks the driver to convert the value to the requested class. For example, getObject(1,
     * Long.class) returns a Long, or null for SQL NULL, and an unsupported class results in an
     * SQLException from the driver.
     */
    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getObject(parameterIndex, type);
        }
    }

    /**
     * Named form of the typed getter and the last delegate in the class. It keeps the same rule:
     * check closed first, then forward to the driver.
     */
    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        } else {
            return ((CallableStatement) this.st).getObject(parameterName, type);
        }
    }
}
