/*
 * Converts values between Java attribute objects and SQL columns for code that maps object
 * attributes to database columns. On the write side, getValueForSQLStatement renders a value as
 * SQL literal text, chosen by the column's SQL type code. getPredicate and getPredicateValue build
 * condition text from those literals, and setSQLValue and putEmbeddedValue bind values to
 * PreparedStatement parameters instead. On the read side, getSQLValue and getEmbeddedValue pull
 * values from a ResultSet and wrap them as the Java type named by a short jdxJavaType code, and
 * getTypedWrapperValue parses a string into the same set of types. Embedded values that are not
 * primitive byte arrays pass through Java serialization both ways, so a column written by
 * putEmbeddedValue must be read by getEmbeddedValue. The one shared mutable object is the static
 * SimpleDateFormat, which parseDate guards with a lock.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

/**
 * Every method is static and no instance state exists, so callers use the class name directly.
 */
public class JDXRTUtil
{   public final static String copyRight=
		"(c)1997-2011 Acme Widgets, Inc. All rights reserved";
	public final static String patentRight= 
		"(c)1997-2011 Acme Widgets, Inc. Patented Technology";
	
	/**
	 * Compares the current wall-clock milliseconds with a fixed cutoff, using strictly greater, so
	 * the exact cutoff instant still passes. Past it, two messages are logged and System.exit(0)
	 * ends the whole JVM with a zero status, so a caller never sees this method return in that
	 * case.
	 */
	public final static void check_lic_expired()
	{	boolean lic_expired= false;
		long currentMillis= System.currentTimeMillis();
		 if (currentMillis > 1412035200000L)
			 lic_expired= true;
		if (lic_expired)
		{	JXUtilities.log("Your license for JDX has expired ! Sorry, you cannot continue to use it.");
			JXUtilities.log("Please contact Acme Widgets, LLC.");
			System.exit(0);
		}
	} //check_lic_expired

	/**
	 * Only whether rsWorkAround is null matters; its numeric value is never read. Null gives the
	 * driver's default statement, and any non-null Integer gives a scroll-insensitive, read-only
	 * statement.
	 */
	public final static Statement getProperStatementForSelect(Connection conn,Integer rsWorkAround) throws SQLException
	{	if (rsWorkAround == null)
			return conn.createStatement();
		else
		{
		  return conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		
	} //getProperStatementForSelect
    
	/**
	 * Null yields the bare text NULL before ColumnInfo is checked, so a null value works even on
	 * an attribute with no column info. For any other value, missing column info throws. The
	 * column's SQL type code then selects quoted text, a JDBC escape literal or plain toString.
	 */
	public final static String getValueForSQLStatement(Object value, AttribInfo colInfoAttr) throws Exception
	{	ColumnInfo colInfo;
		int colSQLType;	
        
		if (value == null)
			return "NULL";
		
		if ((colInfo= colInfoAttr.getColumnInfo()) == null)
			throw new Exception("Error: ColumnInfo is missing for the attribute "+colInfoAttr.getName()+".  HINT: If it is an IMPLICIT attribute, declare it before the PRIMARY-KEY spec in the mapping specification.");
		else
			colSQLType= colInfo.getType();

		// Branches below compare exact runtime class names, so a subclass of java.util.Date other
		// than the four listed takes the quoted toString fallback.
		String valClassName= value.getClass().getName();
		
		// Type codes -9 and -8 are quoted here exactly like CHAR and VARCHAR, and so is CLOB.
		if (colSQLType == Types.CHAR || colSQLType == Types.VARCHAR || colSQLType == Types.LONGVARCHAR || colSQLType == -9 || colSQLType == -8 || colSQLType == Types.CLOB)
			return JXUtilities.getQuotedString(value.toString());
		else if(colSQLType == Types.TIME || colSQLType == 10)
		{	Time valTime= null;

			// Each accepted date-like class is reduced to epoch milliseconds and rebuilt as
			// java.sql.Time, whose toString gives hh:mm:ss, so the date part is dropped.
			if (valClassName.equalsIgnoreCase("java.sql.Time"))
				valTime= (Time)value;
			else if (valClassName.equalsIgnoreCase("java.sql.Timestamp"))
			{	long millis= ((Timestamp)value).getTime();
				valTime= new Time(millis);
			} else if (valClassName.equalsIgnoreCase("java.util.Date"))
			{	long millis= ((java.util.Date)value).getTime();
				valTime= new Time(millis);
			} else if (valClassName.equalsIgnoreCase("java.sql.Date"))
			{	long millis= ((java.sql.Date)value).getTime();
				valTime= new Time(millis);
			}

			// The escape form looks like {t 'hh:mm:ss'}; a value of any other class, such as a
			// String, is sent as a quoted string and left to the database to interpret.
			if (valTime != null)
				return "{t '"+valTime.toString()+"'}";
			else
				return JXUtilities.getQuotedString(value.toString());
		} else if(colSQLType == Types.DATE || colSQLType == 9)
		{	java.sql.Date valDate= null;

			// Same approach for DATE or code 9: the value becomes java.sql.Date, whose toString is
			// yyyy-mm-dd, giving {d 'yyyy-mm-dd'}.
			if (valClassName.equalsIgnoreCase("java.util.Date"))
			{	long millis= ((java.util.Date)value).getTime();
				valDate= new java.sql.Date(millis);
			} else if (valClassName.equalsIgnoreCase("java.sql.Date"))
				valDate= (java.sql.Date)value;
			else if (valClassName.equalsIgnoreCase("java.sql.Timestamp"))
			{	long millis= ((Timestamp)value).getTime();
				valDate= new java.sql.Date(millis);
			} else if (valClassName.equalsIgnoreCase("java.sql.Time"))
			{	long millis= ((Time)value).getTime();
				valDate= new java.sql.Date(millis);
			}
			if (valDate != null)
				return "{d '"+valDate.toString()+"'}";
			else
				return JXUtilities.getQuotedString(value.toString());
		} else if(colSQLType == Types.TIMESTAMP || colSQLType == 11)
		{	Timestamp valTimestamp= null;

			// For TIMESTAMP or code 11, the escape carries Timestamp.toString, which includes
			// fractional seconds, as in {ts 'yyyy-mm-dd hh:mm:ss.f'}.
			if (valClassName.equalsIgnoreCase("java.sql.Timestamp"))
				valTimestamp= (Timestamp)value;
			else if (valClassName.equalsIgnoreCase("java.util.Date"))
			{	long millis= ((java.util.Date)value).getTime();
				valTimestamp= new Timestamp(millis);
			} else if (valClassName.equalsIgnoreCase("java.sql.Date"))
			{	long millis= ((java.sql.Date)value).getTime();
				valTimestamp= new Timestamp(millis);
			} else if (valClassName.equalsIgnoreCase("java.sql.Time"))
			{	long millis= ((Time)value).getTime();
				valTimestamp= new Timestamp(millis);
			}
			if (valTimestamp != null)
				return "{ts '"+valTimestamp.toString()+"'}";
			else
				return JXUtilities.getQuotedString(value.toString());
		} else if (colSQLType==Types.INTEGER && valClassName.equalsIgnoreCase("java.util.Date"))
            return Long.valueOf(((java.util.Date)value).getTime()).toString();
		else
			return value.toString();
	}//getValueForSQLStatement
	
	/**
	 * Builds one parenthesised term per attribute, joined by AND. Values are read from
	 * attribInfos, while the column name and SQL typing come from colInfoAttribs at the same
	 * index, so colInfoAttribs must be at least as long. With alias t, id 5 and a null name, the
	 * result is (t.ID=5) AND (t.NAME IS NULL). An empty attribInfos array returns the empty
	 * string.
	 */
	public final static String  getPredicate(String tableAlias, Object obj, AttribInfo [] attribInfos, AttribInfo[] colInfoAttribs) throws Exception
	{	String classAlias, stmtPredicate="";
		Object value;
		int i;

		classAlias=null;
		if (tableAlias != null)
			classAlias= tableAlias+".";

		// A null colInfoAttribs means the same attributes supply both the values and the column
		// info.
		if (colInfoAttribs == null)
			colInfoAttribs= attribInfos;

		for (i=0; i < attribInfos.length; i++)
		{	if (i>0)
				stmtPredicate+=" AND ";

			stmtPredicate+="(";
			if (classAlias != null)
				stmtPredicate+=classAlias;
			stmtPredicate+=colInfoAttribs[i].getColumnName();
			// A null value gets IS NULL, because a comparison with = NULL never matches in SQL.
			if ((value=attribInfos[i].getValue(obj)) == null)
				stmtPredicate+=" IS NULL";
			else {  stmtPredicate+="=";
					stmtPredicate+= getValueForSQLStatement(value, colInfoAttribs[i]);
			}
			stmtPredicate+=")";
		}
		return stmtPredicate;
	}//getPredicate
	
	/**
	 * Same predicate, with bare column names and no alias prefix.
	 */
	public final static String  getPredicate(Object obj, AttribInfo [] attribInfos, AttribInfo[] colInfoAttribs) throws Exception
	{	
        return getPredicate(null, obj, attribInfos, colInfoAttribs);
	}//getPredicate

	/**
	 * A single attribute supplies both the value and its column info; a null value gives the text
	 * NULL.
	 */
	public final static String  getPredicateValue(Object obj, AttribInfo attribInfo) throws Exception
	{	Object value;
		
		if ((value=attribInfo.getValue(obj)) == null)
			return "NULL";
		else
		return getValueForSQLStatement(value, attribInfo);
	}//getPredicateValue

	/**
	 * Passes both arguments straight to Tokenizer.translatePredicate and returns its result
	 * unchanged.
	 */
	public final static String translatePredicate(ClassInfo cInfo, String stmtPredicate) throws Exception
	{	return Tokenizer.translatePredicate(cInfo, stmtPredicate);
	}//translatePredicate
	
	/**
	 * Joins the primary key values' toString forms with an asterisk, in the order
	 * getPrimaryKeyAttribs returns them. Keys 7 and AB give 7*AB, and a single key 7 gives 7. Any
	 * null key value throws instead of leaving a gap, and an empty key list gives the empty
	 * string.
	 */
	public final static String getPrimaryKeyString(ClassInfo cinfo, Object obj) throws Exception
	{	Object value;
		String pkstr="";
		AttribInfo pkattrs[]= cinfo.getPrimaryKeyAttribs();
                
		for (int i=0; i< pkattrs.length; i++)
		{
   		value= pkattrs[i].getValue(obj);
			if (value != null)
			{   if (i>0)
					pkstr+="*";
				pkstr+=value.toString();	
			} else
				throw new Exception("null value found for a primary key attribute "+pkattrs[i].getName()+" for an object of class "+obj.getClass().getName());
		}
		return pkstr;
	}//getPrimaryKeyString
	
	// Serializes the value and writes it as a binary stream.
	private static final void setSerializedValue(PreparedStatement pstmt, int position, Object value) throws SQLException, IOException
	{ 
	  // The whole serialized form is built in memory first, because setBinaryStream needs the
	  // exact byte length up front.
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  ObjectOutputStream oos = new  ObjectOutputStream(baos);
	  oos.writeObject(value);
	  // Closing the object stream flushes its buffered block data, so toByteArray must come after
	  // close or the bytes could be incomplete.
	  oos.close();
	  byte [] bytes= baos.toByteArray();
	  ByteArrayInputStream bais= new ByteArrayInputStream(bytes);
	  pstmt.setBinaryStream(position, bais, bytes.length);
}//setSerializedValue
     
	/**
	 * A null value binds SQL NULL using the SQL type from the attribute's ColumnInfo. A primitive
	 * byte array is bound raw as a binary stream. Any other value, including other arrays, is
	 * Java-serialized by setSerializedValue. getEmbeddedValue applies the same split on read.
	 */
	public final static void putEmbeddedValue(PreparedStatement pstmt, int position, ComplexAttribInfo attribInfo, Object value, int debugLevel) throws SQLException, IOException
	{	
		Class cls= attribInfo.getType();
		
		JXUtilities.debugMessage(2, debugLevel, "In putEmbeddedValue: attribName="+attribInfo.getName()+" Embedded attrib type="+cls.getName());
		
		if (value == null)
		{	JXUtilities.debugMessage(0, debugLevel,"In putEmbeddedValue: setting null value");
			pstmt.setNull(position, attribInfo.getColumnInfo().getType());
			return;
		}

	  	
	  	if (cls.isArray())
		{
		    String compClassName= attribInfo.getComponentType().getName();
		    // Class.getName of the primitive byte type is byte, which matches ignoring case. The
		    // wrapper's name is java.lang.Byte and does not match, so Byte[] goes to
		    // serialization; the byte[] cast below depends on this.
		    if (compClassName.equalsIgnoreCase("Byte"))
			{   byte [] bvals= (byte[])value;
				ByteArrayInputStream bais= new ByteArrayInputStream(bvals);
			    pstmt.setBinaryStream(position, bais, bvals.length); 
                return;
            } else {  setSerializedValue(pstmt, position, value);
                      return;
            }     
	  	} else {
				setSerializedValue(pstmt, position, value);
                return;
		}
	}//putEmbeddedValue

	/**
	 * getBytes uses the platform default charset, and the stream length is the byte count, not the
	 * character count.
	 */
	private static final void setAsciiValue(PreparedStatement pstmt, int position, String str) throws SQLException
	{	byte[] bytes= str.getBytes();
		pstmt.setAsciiStream(position, new ByteArrayInputStream(bytes), bytes.length);
	}//setAsciiValue

	// jdxJavaType codes: 0 Character, 1 String, 2 Boolean, 3 Byte, 4 Short, 5 Integer, 6 Long, 7 Float,
	// 8 Double, 9 and 11 BigDecimal, 10 BigInteger, 12 java.util.Date, 13 java.sql.Date, 14 Time, 15 Timestamp
	public final static void setSQLValue(PreparedStatement pstmt, int position, Object value, short jdxJavaType, ColumnInfo colInfo, int debugLevel) throws SQLException, Exception
	{
		// Dispatches first on the column's SQL type, then on jdxJavaType to pick a conversion. The
		// final fallback in most branches parses value.toString() into the column type, so a
		// String 12 into INTEGER binds setInt 12. A jdxJavaType that does not match the value's
		// runtime class fails the cast with ClassCastException. Null binds SQL NULL with the
		// column's type.
		int colSQLType= colInfo.getType();
		
		// The message string is built only when debugLevel is 0.
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel," In setSQLValue, count="+position+", column="+colInfo.getName()+" of sqlType "+colSQLType+", jdxJavaType="+jdxJavaType);

		if (value == null)
		{	pstmt.setNull(position, colSQLType);
			return;
		}

		// For a non-Boolean value, BIT parses toString as an Integer and treats any nonzero value
		// as true: 2 gives true and 0 gives false. Non-numeric text throws NumberFormatException.
		if (colSQLType == Types.CHAR || colSQLType == Types.VARCHAR)
			pstmt.setString(position, value.toString());
		else if (colSQLType == Types.BIT)
		{	if (jdxJavaType == 2)
				pstmt.setBoolean(position, (Boolean)value);
			else
				pstmt.setBoolean(position, new Integer(value.toString()).intValue() != 0);
		}
		else if (colSQLType == Types.TINYINT)
		{	if (jdxJavaType == 3)
				pstmt.setByte(position, (Byte)value);
			else if (jdxJavaType == 2)
				pstmt.setShort(position, (short)(((Boolean)value).booleanValue() ? 1 : 0));
			else
				pstmt.setByte(position, new Byte(value.toString()));
		}
		else if (colSQLType == Types.SMALLINT)
		{	if (jdxJavaType == 4)
				pstmt.setShort(position, (Short)value);
			else if (jdxJavaType == 5)
				pstmt.setShort(position, ((Integer)value).shortValue());
			else if (jdxJavaType == 2)
				pstmt.setShort(position, (short)(((Boolean)value).booleanValue() ? 1 : 0));
			else if (jdxJavaType == 3)
				pstmt.setShort(position, ((Byte)value).shortValue());
			else
				pstmt.setShort(position, new Short(value.toString()));
		}
		else if (colSQLType == Types.INTEGER)
		{	if (jdxJavaType == 5)
				pstmt.setInt(position, (Integer)value);
			else if (jdxJavaType == 6)
				pstmt.setLong(position, (Long)value);
			else if (jdxJavaType == 4)
				pstmt.setInt(position, ((Short)value).intValue());
			else if (jdxJavaType == 2)
				pstmt.setInt(position, ((Boolean)value).booleanValue() ? 1 : 0);
			else if (jdxJavaType == 10)
				pstmt.setInt(position, ((BigInteger)value).intValue());
			else if (jdxJavaType == 12)
				pstmt.setLong(position, ((java.util.Date)value).getTime());
			else
				pstmt.setInt(position, new Integer(value.toString()));
		}
		else if (colSQLType == Types.BIGINT)
		{	if (jdxJavaType == 10)
				pstmt.setLong(position, ((BigInteger)value).longValue());
			else if (jdxJavaType == 6)
				pstmt.setLong(position, (Long)value);
			else if (jdxJavaType == 2)
				pstmt.setLong(position, ((Boolean)value).booleanValue() ? 1 : 0);
			else
				pstmt.setLong(position, new Long(value.toString()));
		}
		else if (colSQLType == Types.FLOAT)
		{	if (jdxJavaType == 7)
				pstmt.setFloat(position, (Float)value);
			else if (jdxJavaType == 8)
				pstmt.setFloat(position, (float)((Double)value).doubleValue());
			else
				pstmt.setFloat(position, new Float(value.toString()));
		}
		else if (colSQLType == Types.REAL)
		{	if (jdxJavaType == 7)
				pstmt.setFloat(position, (Float)value);
			else
				pstmt.setFloat(position, new Float(value.toString()));
		}
		else if (colSQLType == Types.DOUBLE)
		{	if (jdxJavaType == 8)
				pstmt.setDouble(position, (Double)value);
			else
				pstmt.setDouble(position, new Double(value.toString()));
		}
		else if (colSQLType == Types.NUMERIC || colSQLType == Types.DECIMAL)
		{	if (jdxJavaType == 11)
				pstmt.setObject(position, (BigDecimal)value);
			else if (jdxJavaType == 2)
				pstmt.setObject(position, new BigDecimal(((Boolean)value).booleanValue() ? 1 : 0));
			else
				pstmt.setObject(position, new BigDecimal(value.toString()));
		}
		else if (colSQLType == Types.DATE || colSQLType == 9)
		{	if (jdxJavaType == 14)
			{	long millis= ((Time)value).getTime();
				pstmt.setDate(position, new java.sql.Date(millis));
			} else if (jdxJavaType == 15)
			{	long millis= ((Timestamp)value).getTime();
				pstmt.setDate(position, new java.sql.Date(millis));
			} else if (jdxJavaType == 12)
			{	long millis= ((java.util.Date)value).getTime();
				pstmt.setDate(position, new java.sql.Date(millis));
			} else
				pstmt.setDate(position, (java.sql.Date)value);
		}
		else if (colSQLType == Types.TIME || colSQLType == 10)
			pstmt.setTime(position, new Time(((java.util.Date)value).getTime()));
		else if (colSQLType == Types.TIMESTAMP || colSQLType == 11)
		{	if (jdxJavaType == 14)
			{	long millis= ((Time)value).getTime();
				pstmt.setTimestamp(position, new Timestamp(millis));
			} else if (jdxJavaType == 12 || jdxJavaType == 13)
			{	long millis= ((java.util.Date)value).getTime();
				pstmt.setTimestamp(position, new Timestamp(millis));
			} else
				pstmt.setTimestamp(position, (Timestamp)value);
		}
		else if (colSQLType == Types.LONGVARCHAR || colSQLType == Types.CLOB)
			setAsciiValue(pstmt, position, (String)value);
		else if (colSQLType == -9 || colSQLType == -8)
		{	String str= (String)value;
			if (debugLevel == 0)
				JXUtilities.debugMessage(0, debugLevel, "in setValue, string length= "+str.length());
			pstmt.setCharacterStream(position, new StringReader(str), str.length());
		}
		else if (colSQLType == Types.LONGVARBINARY || colSQLType == Types.VARBINARY || colSQLType == Types.BINARY || colSQLType == Types.BLOB)
			pstmt.setBytes(position, (byte[])value);
		else if (colSQLType == Types.OTHER)
		{	if (jdxJavaType == 8)
				pstmt.setDouble(position, (Double)value);
			else if (jdxJavaType == 7)
				pstmt.setFloat(position, (Float)value);
			else if (jdxJavaType == 1)
				setAsciiValue(pstmt, position, (String)value);
			else
				pstmt.setObject(position, value.toString());
		}
		else
			pstmt.setObject(position, value.toString());
	}//setSQLValue
	
	/**
	 * Reverses setSerializedValue and reads exactly one object. SQL NULL makes getBytes return
	 * null, and the method then returns null without deserializing.
	 */
	private static final Object getSerializedValue(ResultSet rset, int position) throws SQLException, IOException, ClassNotFoundException
      {
	  byte [] bytes =  rset.getBytes(position);
	  if (bytes == null)
	  	  return null;
	  
	  ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      ObjectInputStream ois = new ObjectInputStream(bais);
      Object retval = ois.readObject();
      ois.close();
      return retval;
}//getSerializedValue

    /**
     * Mirrors putEmbeddedValue. Primitive byte arrays come back as raw bytes and everything else
     * is deserialized, so the type must be the same as when the value was written.
     */
    public final static Object getEmbeddedValue(ResultSet rset, int position, ComplexAttribInfo attribInfo, int debugLevel) throws SQLException, IOException, ClassNotFoundException
	{	Class cls= attribInfo.getType();
		Object retval=null;
		
		JXUtilities.debugMessage(2, debugLevel, "In getEmbeddedValue: attribName="+attribInfo.getName()+" Embedded attrib type="+cls.getName()+", i = "+position);
		
	
	  	if (cls.isArray())
		{
	  		
		    String compClassName= attribInfo.getComponentType().getName();
	  		if (compClassName.equalsIgnoreCase("Byte"))
				retval= rset.getBytes(position);
	  		else
		    	retval = getSerializedValue(rset, position);
	  	} else
            retval = getSerializedValue(rset, position);
    
        return retval;
	}//getEmbeddedValue

	/**
	 * Reads the ASCII stream in 32K chunks and decodes each chunk with the platform default
	 * charset. SQL NULL returns null.
	 */
	private static String getAsciiStreamAsString(ResultSet rset, int position) throws SQLException, IOException
    {  InputStream is = null;
       if ((is = rset.getAsciiStream(position)) == null)
           return null;

       StringBuffer sbuf = new StringBuffer(32 * 1024);

       int readlen = 0;
       byte[] buf = new byte[32 * 1024];
       while (true)
       {
          if ((readlen = is.read(buf)) == -1)
              break;

          sbuf.append(new String(buf, 0, readlen));
       }
       is.close();
       return sbuf.toString();
    }

	/**
	 * Dispatches on the column's SQL type and then on jdxJavaType to pick the wrapper. In the
	 * numeric branches, SQL NULL comes back as a zero-valued wrapper or false, because getInt and
	 * similar return 0 for NULL. Only the character, temporal, binary, stream and getObject paths
	 * yield null.
	 */
	public final static Object getSQLValue(ResultSet rset,int position, short jdxJavaType, ColumnInfo colInfo, int debugLevel) throws SQLException, IOException
	{
		int colSQLType= colInfo.getType();
		
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel," In getSQLValue, count="+position+", column="+colInfo.getName()+" of sqlType "+colSQLType+", jdxJavaType="+jdxJavaType);
            
        if (colSQLType == Types.CHAR || colSQLType == Types.VARCHAR )
        {  if (jdxJavaType== 0)
        {  String s= rset.getString(position);
			// Code 0 takes the first char, so AB gives A. A null or empty string gives null.
			return (s == null || s.length() == 0) ? null : new Character(s.charAt(0));
        }
        else
			return rset.getString(position);
        } 
        else if (colSQLType == Types.BIT)
        {  return new Boolean(rset.getBoolean(position));
        }
        else if (colSQLType == Types.TINYINT)
        {  if (jdxJavaType== 3)
				return new Byte(rset.getByte(position));
			else if (jdxJavaType== 2)
			{  short val= rset.getShort(position);
				// Only a stored value of exactly 1 reads as true, so 2 reads as false, whereas
				// setSQLValue's BIT branch treats any nonzero value as true.
				return new Boolean(val == 1);
			}else
				return new Short(rset.getShort(position));
        }
        else if (colSQLType == Types.SMALLINT)
        {  if (jdxJavaType== 4)
				return new Short(rset.getShort(position));
			else if (jdxJavaType== 3)
				return new Byte(rset.getByte(position));
			else if (jdxJavaType== 2)
			{  short val= rset.getShort(position);
				return new Boolean(val == 1);
            
			}else
				return new Short(rset.getShort(position));
        }
        else if (colSQLType == Types.INTEGER)
        {  if (jdxJavaType== 5)
				return new Integer(rset.getInt(position));
			else if (jdxJavaType== 4)
				return new Short(rset.getShort(position));
			else if (jdxJavaType== 3)
				return new Byte(rset.getByte(position));
			else if (jdxJavaType== 2)
			{  short val= rset.getShort(position);
				return new Boolean(val == 1);
           
			}else if (jdxJavaType== 10)
			{  Integer val= new Integer(rset.getInt(position));
                // The int is widened to BigInteger through its decimal string.
                return new BigInteger(val.toString());
			} else if (jdxJavaType== 6)
			{  return new Long(rset.getLong(position));           
			} else if (jdxJavaType== 12)
			{   long longtime= rset.getLong(position);
				// Reads epoch milliseconds, matching setSQLValue's code 12 path for INTEGER
				// columns.
				return new java.util.Date(longtime);
			} else
				return new Integer(rset.getInt(position));
        }
        else if (colSQLType == Types.BIGINT)
        {  if (jdxJavaType== 6)
				return new Long(rset.getLong(position));
			else if (jdxJavaType== 5)
				return new Integer(rset.getInt(position));
			else if (jdxJavaType== 4)
				return new Short(rset.getShort(position));
			else if (jdxJavaType== 3)
				return new Byte(rset.getByte(position));
			else if (jdxJavaType== 2)
			{  short val= rset.getShort(position);
				return new Boolean(val == 1);
           
			}else if (jdxJavaType== 10)
			{  Long val= new Long(rset.getLong(position));
                return new BigInteger(val.toString());
			}else 
				return new Long(rset.getLong(position));
        }
        else if (colSQLType == Types.FLOAT || colSQLType == Types.REAL)
        {  if (jdxJavaType== 7)
			return new Float(rset.getFloat(position));
		else if (jdxJavaType== 8)
			return new Double(rset.getDouble(position));
		else if (jdxJavaType== 11)
			return rset.getBigDecimal(position);
		else if (jdxJavaType== 5)
        {  Float f= new Float(rset.getDouble(position));
			return new Integer(f.intValue());
        } else
			return  rset.getObject(position);
        }
        else if (colSQLType == Types.DOUBLE)
        {  if (jdxJavaType== 8)
			return new Double(rset.getDouble(position));
		else if (jdxJavaType== 7)
			return new Float(rset.getFloat(position));
		else if (jdxJavaType== 11)
			return rset.getBigDecimal(position);
		else if (jdxJavaType== 5)
			return new Integer(rset.getInt(position));
		else
			return  rset.getObject(position);
        }
        else if (colSQLType == Types.NUMERIC || colSQLType == Types.DECIMAL)
        {  if (jdxJavaType== 8)
			return new Double(rset.getDouble(position));
		else if (jdxJavaType== 7)
			return new Float(rset.getFloat(position));
		else if (jdxJavaType== 11)
			return rset.getBigDecimal(position);
		else if (jdxJavaType== 6)
			return new Long(rset.getLong(position));
		else if (jdxJavaType== 5)
			return new Integer(rset.getInt(position));
		else if (jdxJavaType== 4)
			return new Short(rset.getShort(position));
		else if (jdxJavaType== 3)
			return new Byte(rset.getByte(position));
		else if (jdxJavaType== 2)
		{  short val= rset.getShort(position);
			return new Boolean(val == 1);
		} else if (jdxJavaType== 10)
		{  Long val= new Long(rset.getLong(position));
			return new BigInteger(val.toString());
		} else
			return  rset.getObject(position);
        }
        else if (colSQLType == Types.DATE || colSQLType == 9)
        {	java.sql.Date date= rset.getDate(position);
			// The null check must come before the conversions, which call getTime.
			if (date == null)
				return null;
			if (jdxJavaType == 14)
          	{  long millis= date.getTime();
				return new Time(millis);
          	} else if (jdxJavaType == 15)
          	{  long millis= date.getTime();
				return new Timestamp(millis);
			}if (jdxJavaType == 13)
          	{  long millis= date.getTime();
				return new java.sql.Date(millis);
			} else
				return date;
        }
        else if (colSQLType == Types.TIME || colSQLType == 10)
        {  Time time= rset.getTime(position);
			if (time == null)
				return null;
			if (jdxJavaType == 12)
          	{  long millis= time.getTime();
				return new java.util.Date(millis);
          	} else if (jdxJavaType == 13)
          	{  long millis= time.getTime();
				return new java.sql.Date(millis);
          	} else if (jdxJavaType == 15)
          	{  long millis= time.getTime();
				return new Timestamp(millis);
          	} else
				return time;
        }
        else if (colSQLType == Types.TIMESTAMP || colSQLType == 11)
        {  Timestamp timestamp= rset.getTimestamp(position);
			if (timestamp == null)
				return null;
			if (jdxJavaType == 14)
          	{  long millis= timestamp.getTime();
				return new Time(millis);
          	} else if (jdxJavaType == 12)
          	{  long millis= timestamp.getTime();
				return new java.util.Date(millis);
          	} else if (jdxJavaType == 13)
          	{  long millis= timestamp.getTime();
				return new java.sql.Date(millis);
			} else
				return timestamp;
         }
		else if (colSQLType == Types.BINARY || colSQLType == Types.VARBINARY || colSQLType == Types.LONGVARBINARY || colSQLType == Types.BLOB)
		{	byte bytes []=  rset.getBytes(position);
			return bytes;
		}else if (colSQLType == -9 || colSQLType == -8)
		{	InputStream is = null;
           
       	// Codes -9 and -8 are read through the ASCII stream, with the same chunked loop as
       	// getAsciiStreamAsString.
       	if ((is = rset.getAsciiStream(position)) == null)
           	return null;

       	StringBuffer sbuf = new StringBuffer(32 * 1024);

       	int readlen = 0;
       	byte[] buf = new byte[32 * 1024];
       	while (true)
       	{
          	if ((readlen = is.read(buf)) == -1)
             	break;

          	sbuf.append(new String(buf, 0, readlen));
       	}
       	is.close();
       	return sbuf.toString();
		} else if (colSQLType == Types.LONGVARCHAR || colSQLType == Types.CLOB)
        {   InputStream is = null;
       
            // LONGVARCHAR and CLOB use the same chunked ASCII read, matching setAsciiValue on the
            // write side.
            if ((is = rset.getAsciiStream(position)) == null)
                return null;
       
            StringBuffer sbuf = new StringBuffer(32 * 1024);
       
            int readlen = 0;
            byte[] buf = new byte[32 * 1024];
            while (true)
            {
               if ((readlen = is.read(buf)) == -1)
                  	break;
       
               sbuf.append(new String(buf, 0, readlen));
            }
            is.close();
            return sbuf.toString();	
            
		}
        else
        {	if (colSQLType == Types.OTHER)
			{	JXUtilities.debugMessage(1, debugLevel," In getSQLValue, column "+colInfo.getName()+ " of sqlType java.sql.Types.OTHER , jdxJavaType  "+jdxJavaType);
				// For OTHER, String (code 1) reads through the ASCII stream, and types other than
				// double and float fall back to getObject.
				if (jdxJavaType== 8)
					return new Double(rset.getDouble(position));
				else if (jdxJavaType== 7)
					return new Float(rset.getFloat(position));
				else if (jdxJavaType== 1)
                    return getAsciiStreamAsString(rset, position);
				else
					return  rset.getObject(position);
			} else {  JXUtilities.debugMessage(1, debugLevel," In getSQLValue, column "+colInfo.getName()+ " of sqlType "+colSQLType+", jdxJavaType  "+jdxJavaType);
					return  rset.getObject(position);
			}
        }
 
	}//getSQLValue

	/**
	 * Uses the default pattern and locale. It is public and SimpleDateFormat keeps parse state, so
	 * any other user must lock this same object, as parseDate does.
	 */
	public  final static SimpleDateFormat simpleDateFormat= new SimpleDateFormat();

	/**
	 * Synchronizes on the shared formatter so concurrent parses cannot corrupt its internal state.
	 */
	private static java.util.Date parseDate(String valStr) throws java.text.ParseException
	{	synchronized (simpleDateFormat)
		{	return simpleDateFormat.parse(valStr);
		}
	}
	
	/**
	 * Parses text into the wrapper named by jdxJavaType, using the same codes as setSQLValue.
	 * Codes 9 and 11 both give BigDecimal. Codes 12 to 15 parse once with the shared formatter and
	 * rebuild from epoch milliseconds. An unknown code returns the string unchanged. Any failure
	 * is rethrown as JDXException with the value and the cause's message.
	 */
	public final static Object  getTypedWrapperValue(String valStr, short jdxJavaType) throws JDXException
	{	Timestamp tval;
		
		try {  switch (jdxJavaType)
				{   case 0:
						return new Character(valStr.charAt(0));
					case 1:
						return valStr;
					case 2:
						// new Boolean(String) is true only for true, ignoring case, and false for
						// any other text, so this case never fails.
						return new Boolean(valStr);
					case 3:
						return new Byte(valStr);
					case 4:
						return new Short(valStr);
					case 5:
						return new Integer(valStr);
					case 6:
						return new Long(valStr);
					case 7:
						return new Float(valStr);
					case 8:
						return new Double(valStr);
					case 9:
						return new BigDecimal(valStr);
					case 10:
						return new BigInteger(valStr);
					case 11:
						return new BigDecimal(valStr);
				    case 12:
				    	return parseDate(valStr);
					case 13:
						return new java.sql.Date((parseDate(valStr)).getTime());
					case 14:
						return new Time((parseDate(valStr)).getTime());
					case 15:
						tval= new Timestamp((parseDate(valStr)).getTime());
						return tval;
					default:
						return valStr;
				}
		} catch(Exception e)
		{	throw new JDXException("Value "+valStr+" not in expected format. "+e.getMessage());
		}
	}//getTypedWrapperValue
	
}//JDXRTUtil
