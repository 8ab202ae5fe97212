/*
 * Static helpers that move attribute values between Java objects and a JDBC database. One group
 * turns a value into SQL literal text: the column's java.sql.Types code picks a JDBC date/time
 * escape, a quoted form or plain toString, and predicate builders join these into AND-ed equality
 * tests. A second group binds values into a PreparedStatement and reads them back from a
 * ResultSet. Both sides are steered first by the column type and then by a short code for the Java
 * type, and both sides use the same code numbers. Embedded objects are stored either as raw byte
 * arrays or through Java serialization, and the read side must take the same branch as the write
 * side. A string parser maps text to the same codes' wrapper types and shares one SimpleDateFormat
 * under a lock.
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
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;

/**
 * <code>JDXRTUtil</code> class contains static methods that are used with JDX classes and 
 * applications.
 */
public class JDXRTUtil
{
    public static final String copyRight  = "(c)1997-2017 Example Corp. All rights reserved";
    public static final String patentRight   = "(c)1997-2017 Example Corp. Patented Technology";

    /**
     * Compares the current time against a fixed epoch-millisecond constant. Once that moment has
     * passed, it logs two messages and ends the JVM with System.exit(0), so the caller never gets
     * control back and the exit status reads as success.
     */
    public static final void check_lic_expired()
    {
    	boolean lic_expired = System.currentTimeMillis() > 1412035200000L;
    	
    	if (lic_expired)
    	{
    		JXUtilities.log("Your license for JDX has expired ! Sorry, you cannot continue to use it.");
    		JXUtilities.log("Please contact Example Corp.");
    		System.exit(0);
    	}
    }
    
    /**
     * Only whether resultSetBehavior is null matters; its Integer value is never read, so any
     * non-null value, even 0, gets the scrollable statement. With null the driver's default type
     * applies, which JDBC defines as forward-only, so the caller cannot move backward or jump
     * within the results.
     */
    public static final Statement getProperStatementForSelect(Connection conn, Integer resultSetBehavior)
  	throws SQLException
  	{
  		if (resultSetBehavior == null)
  		{
  			return conn.createStatement();
  		}
  		else
  		{
  			// A non-null behavior asks for a scrollable, read-only ResultSet.
  			return conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
  		}
  	}

	/**
	 * The format is chosen from the column type of attribInfo, not from the value's class. A null
	 * value returns the bare keyword before the ColumnInfo is looked at, so null succeeds even for
	 * an attribute with no ColumnInfo, while any non-null value on such an attribute throws.
	 */
	public static final String getValueForSQLStatement(Object value, AttribInfo attribInfo)
	throws Exception
	{
		if (value == null)
        {
			return "NULL";
        }

		/*
		 * For date/time related attributes: we need a different treatment since the toString()
		 * output of those values is not in the desired format. So the JDBC escape string is constructed.
		 * For example:
		 * {d '2001-12-31'} is the date;
		 * {t '09:30:00'} is the time, and
		 * {ts '2001-12-31 09:30:00'} is the timestamp.
		 * Otherwise, the value is returned plainly for all non-character columns and within quotes for
		 * character columns of CHAR, VARCHAR etc. column types.
		 */
		ColumnInfo colInfo = attribInfo.getColumnInfo();

		if (colInfo == null)
		{
			throw new Exception("Error: ColumnInfo is missing for the attribute " + attribInfo.getName() + ".  HINT: If it is an IMPLICIT attribute, declare it before the PRIMARY-KEY spec in the mapping specification.");
		}
		final int type = colInfo.getType();
		
		// Matching uses the exact runtime class name, so a subclass of java.util.Date other than
		// the four listed ends up as quoted toString text. For example, a java.sql.Timestamp in a
		// DATE column becomes {d '2001-12-31'}, because java.sql.Date.toString prints only the
		// date part.
		String valueclassname = value.getClass().getName();
		java.sql.Date dt;
		Time tt;

		switch (type)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NVARCHAR:
			case Types.ROWID:
			case Types.CLOB:
				// Every character-like type, including ROWID and CLOB, is handed to
				// JXUtilities.getQuotedString whatever the value's class, so an Integer 42 on a
				// VARCHAR column is sent as its toString in quoted form.
				return JXUtilities.getQuotedString(value.toString());
			case Types.DATE:
			case 9: // older date type code
				dt = null;
				// This can be java.util.Date or java.sql.Date
				if (valueclassname.equalsIgnoreCase("java.util.Date"))
				{
					long t = ((java.util.Date)value).getTime();
					dt = new java.sql.Date(t);
				}
				else if (valueclassname.equalsIgnoreCase("java.sql.Date"))
				{
					dt = (java.sql.Date) value;
				}
				else if (valueclassname.equalsIgnoreCase("java.sql.Timestamp"))
				{
					long t = ((java.sql.Timestamp)value).getTime();
					dt = new java.sql.Date(t);
				}
				else if (valueclassname.equalsIgnoreCase("java.sql.Time"))
				{
					long t = ((java.sql.Time)value).getTime();
					dt = new java.sql.Date(t);
				}
				// dt stays null only when the value is of some other class, such as the String
				// "2001-12-31"; that value is then quoted as is rather than wrapped in the {d}
				// escape.
				if (dt != null)
				{
					return "{d '" + dt.toString() + "'}";
				}
				return JXUtilities.getQuotedString(value.toString());
			case Types.TIME:
			case 10: // older time type code
				tt = null;
				// This can be java.util.Date or java.sql.Time
				if (valueclassname.equalsIgnoreCase("java.sql.Time"))
				{
					tt = (java.sql.Time)value;
				}
				else if (valueclassname.equalsIgnoreCase("java.sql.Timestamp"))
				{
					long t = ((java.sql.Timestamp)value).getTime();
					tt = new Time(t);
				}
				else if (valueclassname.equalsIgnoreCase("java.util.Date"))
				{
					long t = ((java.util.Date)value).getTime();
					tt = new Time(t);
				}
				else if (valueclassname.equalsIgnoreCase("java.sql.Date"))
				{
					long t = ((java.sql.Date)value).getTime();
					tt = new Time(t);
				}				
				if (tt != null)
				{
					// Time.toString prints only hh:mm:ss, so the date part and milliseconds of a
					// Timestamp or Date are dropped; 2001-12-31 09:30:00.5 becomes {t '09:30:00'}.
					return "{t '" + tt.toString() + "'}";
				}
				return JXUtilities.getQuotedString(value.toString());
			case Types.TIMESTAMP:
			case 11: // older timestamp type code
				java.sql.Timestamp t = null;
				if (valueclassname.equalsIgnoreCase("java.sql.Timestamp"))
				{
					t = (java.sql.Timestamp)value;
				}
				else if (valueclassname.equalsIgnoreCase("java.util.Date"))
				{
					long milli = ((java.util.Date)value).getTime();
					t = new java.sql.Timestamp(milli);
				}
				else if (valueclassname.equalsIgnoreCase("java.sql.Date"))
				{
					long milli = ((java.sql.Date)value).getTime();
					t = new java.sql.Timestamp(milli);
				}
				else if (valueclassname.equalsIgnoreCase("java.sql.Time"))
				{
					long milli = ((Time)value).getTime();
					t = new java.sql.Timestamp(milli);
				}
				if (t != null)
				{
					// Timestamp.toString keeps fractional seconds, giving for example {ts
					// '2001-12-31 09:30:00.0'}. A java.sql.Date converted here carries whatever
					// time of day its milliseconds hold.
					return "{ts '" + t.toString() + "'}";
				}
				return JXUtilities.getQuotedString(value.toString());
			case Types.INTEGER:
						// An INTEGER column may hold a java.util.Date as epoch milliseconds, so a
						// Date 1000 ms after the epoch is written as 1000; this matches the
						// code-12 INTEGER handling in setSQLValue and getSQLValue. Any other value
						// falls through to the default branch.
						if (valueclassname.equalsIgnoreCase("java.util.Date")) {
						  long milli = ((java.util.Date)value).getTime();
							return (Long.valueOf(milli).toString());
						}
						// falls through

			default:
				// Numbers and all other column types go in unquoted through toString; for example,
				// BigDecimal 12.50 gives 12.50 and Boolean true gives true.
				return value.toString();
		} // switch
	}

  	/**
	 * Returns the predicate string for the given object and set of attributes.
	 * An AND-ed set of equality comparisons is constructed.
	 *
	 * @param  tableRef A short identifier used for the table from which the attributes are mapped.
	 *                  It will be prepended to the column name in the predicate.
	 *                  It can be null in which case the column name is used as is.
	 */
	public static final String getPredicate(String tableRef, Object obj, AttribInfo[] attribs, AttribInfo[] columnInfo)
	throws Exception
	{
		// With an empty attribs array the loop never runs and the empty string is returned. Each
		// part is wrapped in parentheses and joined with AND.
		String ret = "";
		String tableRefToUse = null;

		if (tableRef != null)
			tableRefToUse = tableRef + ".";
		else
			tableRefToUse = null;

		// When columnInfo is null, each attribute supplies its own column name and type. Otherwise
		// columnInfo[i] must line up index by index with attribs[i] and be at least as long, or an
		// ArrayIndexOutOfBoundsException follows.
		if (columnInfo == null)
		{
			columnInfo = attribs;
		}
		for (int i = 0; i < attribs.length; i++)
		{
			if (i > 0)
			{
				ret += " AND ";
			} // if

			// Use equality comparisons for atomic attributes
	  		ret += "(";
			if (tableRefToUse != null)
			{
				ret += tableRefToUse;
			}
			ret += columnInfo[i].getColumnName();
			Object value;
			// The value comes from attribs[i], but its column name and formatting come from
			// columnInfo[i]. A null becomes IS NULL because = NULL never matches in SQL; with
			// tableRef "e", id 5 and a null name, the result is (e.ID=5) AND (e.NAME IS NULL).
			if ((value = attribs[i].getValue(obj)) == null)
			{
				ret += " IS NULL";
			}
			else
			{
				ret += "=" + getValueForSQLStatement(value, columnInfo[i]);
			}
			ret += ")";
		}

		return ret;
	} // getPredicate

	public static final String getPredicate(Object obj, AttribInfo[] attribs, AttribInfo[] columnInfo)
	throws Exception
	{
		// Gives the same predicate with bare column names and no table prefix.
		return getPredicate(null, obj, attribs, columnInfo);
	}


    /**
     * Unlike getPredicate, a null attribute value yields the literal NULL, so the text fits where
     * a value is expected rather than after a column name. A non-null value is formatted by the
     * attribute's own column type.
     */
    public static final String getPredicateValue(Object obj, AttribInfo attInfo)
	throws Exception
	{


			Object value;
			if ((value = attInfo.getValue(obj)) == null)
			{
				return "NULL";
			}
			else
			{
				return getValueForSQLStatement(value, attInfo);
			}
	}

 	/**
	 * Translates a selection predicate specified with JDX attribute names to one specified with
	 * column names.
	 *
	 * @param cinfo The ClassInfo object for which this predicate is to be translated.
	 * @param predicate The selection predicate specified with JDX attribute names.
	 */
	public static final String translatePredicate(ClassInfo cinfo, String predicate)
	throws Exception
	{
		// Delegates entirely to Tokenizer.translatePredicate; nothing is checked here.
		return Tokenizer.translatePredicate(cinfo, predicate);
	}

	/**
	 * Returns the string representation of the values of primary key attributes for an object.
	 * * is used as a part separator here.
	 */
	public static final String getPrimaryKeyString(ClassInfo cinfo, Object obj)
	throws Exception
	{
		// Joins the key values in the order getPrimaryKeyAttribs returns them, with * between
		// parts. Keys 10 and "A7" give 10*A7, a single key gives its plain toString, and a class
		// with no key attributes gives the empty string. A null key value throws rather than being
		// skipped.
		String pkey = "";
		AttribInfo[] pkeyAttribs = cinfo.getPrimaryKeyAttribs();
		Object value;

		for (int i = 0; i < pkeyAttribs.length; i++)
		{
			if ((value = pkeyAttribs[i].getValue(obj)) == null)
			{
				throw new Exception("null value found for a primary key attribute " + pkeyAttribs[i].getName() +
										     " for an object of class " + obj.getClass().getName());
			}
			if (i > 0)
			{
				pkey += "*";
			}
			pkey += value.toString();
		}

		return pkey;
	}


	/**
	 * Serializes the whole value in memory and binds the bytes as a binary stream of exact length.
	 * The value's object graph must be serializable, or writeObject throws a
	 * NotSerializableException, which is an IOException.
	 */
	private static final void setSerializedObject(PreparedStatement ps, int count, Object value)
	throws SQLException, IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);

		os.writeObject(value);
		// Closing before toByteArray flushes ObjectOutputStream's buffered block data; without it
		// the array could be missing the tail of the stream.
		os.close();
		byte[] arr = bos.toByteArray();

		ps.setBinaryStream(count, new ByteArrayInputStream(arr), arr.length);
	}


	// Used for serialized values of embedded objects
	public static final void putEmbeddedValue(PreparedStatement ps, int columnNo, ComplexAttribInfo attrib, Object value, int debugLevel)
	throws SQLException, IOException
	{
		// A null value is bound with setNull using the column's SQL type, so the attribute must
		// have a ColumnInfo. Byte arrays are written raw and all other values are serialized, and
		// getEmbeddedValue must choose the same branch for the same attribute to read them back.
		Class clsFld = attrib.getType();

		JXUtilities.debugMessage(2, debugLevel, "In putEmbeddedValue: attribName=" + attrib.getName() + " Embedded attrib type=" + clsFld.getName());
		if (value == null)
		{                                // Ordinary null value
			JXUtilities.debugMessage(0, debugLevel, "In putEmbeddedValue: setting null value");
			ps.setNull(columnNo, attrib.getColumnInfo().getType());
			return;
		}

		if (clsFld.isArray())
		{                       // Java Array field
			// The primitive byte class is named "byte", which matches when case is ignored.
			// java.lang.Byte is named "java.lang.Byte" and does not match, so Byte[] arrays take
			// the serialized branch, and the byte[] cast below only sees primitive byte arrays.
			if (attrib.getComponentType().getName().equalsIgnoreCase("Byte"))
			{           // Array of Bytes
				byte[] arr = (byte[]) value;
				ps.setBinaryStream(columnNo, new ByteArrayInputStream(arr), arr.length);
			}
			else
			{                                                   // Java Array field but not of bytes
				setSerializedObject(ps, columnNo, value);
			}
		}
		else
		{                              // Other Object
			setSerializedObject(ps, columnNo, value);
		}
	}


	private static final void setAsciiString(PreparedStatement ps, int count, String str)
	throws SQLException
	{
	    // getBytes uses the platform default charset, and the length passed is the byte count,
	    // which exceeds str.length() when a character encodes to more than one byte.
	    byte[] bytes = str.getBytes();
	    ps.setAsciiStream(count, new ByteArrayInputStream(bytes), bytes.length);
	}

	// jdxValType codes: 0 char, 1 String, 2 Boolean, 3 Byte, 4 Short, 5 Integer, 6 Long, 7 Float,
	// 8 Double, 10 BigInteger, 11 BigDecimal, 12 java.util.Date, 13 java.sql.Date, 14 Time, 15 Timestamp
	public static final void setSQLValue(PreparedStatement ps, int count, Object value, short jdxValType, ColumnInfo colInfo, int debugLevel)
	throws SQLException, Exception
	{
		// Binds at parameter index count, choosing the setter by column SQL type and then by
		// jdxValType. The casts assume the code matches the value's runtime class; code 5 with a
		// Long, for example, throws ClassCastException. The fallback branches parse
		// value.toString(), so the String "12" on INTEGER binds 12, while "abc" throws
		// NumberFormatException.
		int type = colInfo.getType();

		if (debugLevel == 0) JXUtilities.debugMessage(0, debugLevel, " In setSQLValue, count=" + count + ", column=" + colInfo.getName() + " of sqlType " + type + ", jdxJavaType=" + jdxValType);
		if (value == null)
		{
			ps.setNull(count, type); // This works for all NULL value cases
			return;
		}

		switch (type)
		{
			case Types.CHAR:
			case Types.VARCHAR:
				ps.setString(count, value.toString());
			break;
			case Types.BIT:  // 1 bit
			{
				// Any code other than 2 is parsed as an int: "5" binds true and "0" binds false,
				// while the String "true" throws NumberFormatException.
				if (jdxValType == 2)
				{
					Boolean boolVal = (Boolean) value;

					ps.setBoolean(count, boolVal.booleanValue());
				}
				else
				{
					Integer intVal = Integer.valueOf(value.toString());

					// Treat 0 as FALSE and anything else as TRUE
					ps.setBoolean(count, intVal.intValue() != 0);
				}
			}
			break;
			case Types.VARBINARY:
			case Types.BLOB:
			case Types.BINARY:
			case Types.LONGVARBINARY:
            	// Every binary column type needs a byte[] value; any other class throws
            	// ClassCastException.
            	ps.setBytes(count, (byte[]) value);
			break;
			case Types.DATE:
			case 9: // older date type code
			{
				// Codes 14, 15 and 12 convert through epoch milliseconds, and code 6 treats a Long
				// as epoch milliseconds, so 0L binds the epoch day. Any other code must already
				// carry a java.sql.Date.
				if (jdxValType == 14)
				{ // Date field being set with value of type Time
					long milli = ((java.sql.Time)value).getTime();
					ps.setDate(count, new java.sql.Date(milli));
				}
				else if (jdxValType == 15)
				{ // Date field being set with value of type Timestamp
					long milli = ((java.sql.Timestamp)value).getTime();
					ps.setDate(count, new java.sql.Date(milli));
				}
				else if (jdxValType == 12)
				{
				  long milli = ((java.util.Date)value).getTime();
					ps.setDate(count, new java.sql.Date(milli));
				}
                else if (jdxValType == 6)
                {
                  long milli = ((java.lang.Long)value).longValue();
                  ps.setDate(count, new java.sql.Date(milli));
                }
				else
				{ // Currently set value must be of java SQL Date type
					ps.setDate(count, (java.sql.Date) value);
				}
			}
            break;
			case Types.TIME:
			case 10: // older time type code
			{
				// Here the value must be a java.util.Date or a subclass whatever its code; only
				// its millisecond time is kept.
				ps.setTime(count, new java.sql.Time(((java.util.Date) value).getTime()));
			}
            break;
			case Types.TIMESTAMP:
			case 11: // older timestamp type code
			{
				// Code 13 shares the java.util.Date path with 12 because java.sql.Date extends
				// java.util.Date.
				if (jdxValType == 14)
				{ // Timestamp field being set with value of type Time
					long milli = ((java.sql.Time)value).getTime();
					ps.setTimestamp(count, new java.sql.Timestamp(milli));
				}
				else if (jdxValType == 12 || jdxValType == 13)
				{
				  long milli = ((java.util.Date)value).getTime();
					ps.setTimestamp(count, new java.sql.Timestamp(milli));
				}
                else if (jdxValType == 6)
                {
                  long milli = ((java.lang.Long)value).longValue();
                  ps.setTimestamp(count, new java.sql.Timestamp(milli));
                }
				else
				{ // Currently set value must be of java SQL Timestamp type
					ps.setTimestamp(count, (java.sql.Timestamp) value);
				}
			}
            break;
			case Types.INTEGER:
			{
				// Codes 6 and 12 bind with setLong, so a Long or epoch-millisecond Date is not
				// narrowed here, and the driver or database decides whether it fits.
				// BigInteger.intValue keeps only the low 32 bits, so 2^32+1 binds 1.
				if (jdxValType == 5) ps.setInt(count, ((Integer) value).intValue());
                else if (jdxValType == 4) ps.setInt(count, ((Short) value).intValue());
                else if (jdxValType == 2) ps.setInt(count, (((Boolean) value).booleanValue()) ? 1 : 0);
                else if (jdxValType == 10) ps.setInt(count, ((BigInteger) value).intValue());
                else if (jdxValType == 6) ps.setLong(count, ((Long) value).longValue());

                else if (jdxValType == 12)
                {
                  long milli = ((java.util.Date)value).getTime();
                  ps.setLong(count,milli);
                }
				else ps.setInt(count, Integer.valueOf(value.toString()).intValue());
			}
			break;
			case Types.BIGINT:
			{
				// BigInteger.longValue keeps only the low 64 bits. Boolean true binds 1 and false
				// binds 0.
				if (jdxValType == 10) ps.setLong(count, ((java.math.BigInteger) value).longValue());
				else if (jdxValType == 6) ps.setLong(count, ((java.lang.Long) value).longValue());
                else if (jdxValType == 2) ps.setLong(count, (((Boolean) value).booleanValue()) ? 1 : 0);
				else ps.setLong(count, Long.valueOf(value.toString()).longValue());
			}
            break;
			case Types.DECIMAL:
			case Types.NUMERIC:
			{
			    // Everything is bound as a BigDecimal. Non-BigDecimal values go through toString,
			    // so Double 0.1 becomes BigDecimal("0.1") rather than the double's exact binary
			    // expansion.
			    if (jdxValType == 11) ps.setObject(count, ((java.math.BigDecimal) value));
                else if (jdxValType == 2) ps.setObject(count, new java.math.BigDecimal(((Boolean) value).booleanValue() ? 1 : 0));
				else                                                   ps.setObject(count, new java.math.BigDecimal(value.toString()));
			}
            break;
			case Types.SMALLINT:
				// Integer.shortValue keeps the low 16 bits, so 70000 binds 4464, while the string
				// fallback new Short("70000") throws NumberFormatException.
				if (jdxValType == 4) ps.setShort(count, ((java.lang.Short) value).shortValue());
				else if (jdxValType == 5) ps.setShort(count, ((java.lang.Integer)value).shortValue());
				else if (jdxValType == 2) ps.setShort(count, (short) ((((Boolean) value).booleanValue()) ? 1 : 0));
				else if (jdxValType == 3) ps.setShort(count, ((java.lang.Byte) value).shortValue());
				else ps.setShort(count, new Short(value.toString()).shortValue());
			break;
			case Types.TINYINT:
				// A Boolean is bound through setShort as 0 or 1. The string fallback accepts only
				// -128..127, so "200" throws NumberFormatException.
				if (jdxValType == 3) ps.setByte(count, ((java.lang.Byte) value).byteValue());
				else if (jdxValType == 2) ps.setShort(count, (short) ((((Boolean) value).booleanValue()) ? 1 : 0));
				else ps.setByte(count, Byte.valueOf(value.toString()).byteValue());
			break;
			case Types.FLOAT:
			{
			    // A Double is narrowed to float, so 0.1 binds 0.1f, about 0.100000001. Code 8 with
			    // a non-Double value, and every other code, parses toString instead.
			    if       (jdxValType == 7) ps.setFloat(count, ((Float) value).floatValue());
                else if  (jdxValType == 8 && value instanceof Double) {   // store the float value
				  ps.setFloat(count, (float) (((Double)value).doubleValue()));
                }
				else ps.setFloat(count, Float.valueOf(value.toString()).floatValue ());
			}
            break;
			case Types.REAL:
			{
                // The instanceof check sends code 7 with a non-Float value to the string-parse
                // path instead of failing the cast.
                if       (jdxValType == 7 && value instanceof Float) ps.setFloat(count, ((Float) value).floatValue());
                else ps.setFloat(count, Float.valueOf(value.toString()).floatValue ());
			}
			break;
			case Types.DOUBLE:
			{
				// A Double is bound directly; any other value, such as Integer 3, is parsed from
				// its toString as 3.0.
				if (jdxValType == 8 && value instanceof Double) ps.setDouble(count, ((Double) value).doubleValue());
				else ps.setDouble(count, Double.valueOf(value.toString()).doubleValue ());
			}
			break;
			case Types.LONGVARCHAR:
			case Types.CLOB: // String
				// The value must be a String; it is bound as an ASCII byte stream through
				// setAsciiString.
				setAsciiString(ps, count, (String) value);
			break;
			case Types.NVARCHAR:
			case Types.ROWID:
			{
				// setCharacterStream takes its length in characters, so String.length() is the
				// matching count here.
				String stringValue = (String) value;
				int length = stringValue.length();

        		if (debugLevel == 0) JXUtilities.debugMessage(0, debugLevel, "in setValue, string length= " + length);
        			ps.setCharacterStream(count, new StringReader(stringValue), length);
			}
			break;
			case Types.OTHER:
			{
		  		// Codes 8 and 7 bind numerically, code 1 binds as an ASCII stream, and every other
		  		// code binds the value's toString through setObject. Column types not listed in
		  		// this switch likewise reach the driver as strings.
		  		if (jdxValType == 8) ps.setDouble(count, ((Double) value).doubleValue());
				else if (jdxValType == 7) ps.setFloat(count, ((Float) value).floatValue());
				else if (jdxValType == 1)
				  {
            setAsciiString(ps,count,(String)value);
				  }
				else ps.setObject(count, value.toString());
			}
			break;
	    default:
			{
				ps.setObject(count, value.toString());
			}
		}

	}

	private static final Object getDeserializedObject(ResultSet rs, int count)
	throws SQLException, IOException, ClassNotFoundException
	{
		Object value;

		// A SQL NULL column yields null bytes, and null is returned without deserializing.
		// Otherwise readObject needs every serialized class on the classpath, or it throws
		// ClassNotFoundException.
		byte[] arr = rs.getBytes(count);
		if (arr == null)
		{
			value = null;
		}
		else
		{
			ByteArrayInputStream bis;
			ObjectInputStream    os;

			bis = new ByteArrayInputStream(arr);
			os = new ObjectInputStream(bis);

			value = os.readObject();
			os.close();
		}

		return value;
	}

	// Used for serialized values of embedded objects
	public static final Object getEmbeddedValue(ResultSet rs, int i, ComplexAttribInfo attrib, int debugLevel)
	throws SQLException, IOException, ClassNotFoundException
	{
		Object value;
		// Mirrors the branch choice in putEmbeddedValue. A byte-array attribute returns
		// rs.getBytes directly, which is null for SQL NULL.
		Class clsFld = attrib.getType();

		JXUtilities.debugMessage(2, debugLevel, "In getEmbeddedValue: attribName=" + attrib.getName() + " Embedded attrib type=" + clsFld.getName() + ", i = " + i);
		if (clsFld.isArray())
		{                       // Java Array field
			if (attrib.getComponentType().getName().equalsIgnoreCase("Byte"))
			{           // Array of Bytes
				value = rs.getBytes(i);
			}
			else
			{                                                   // Java Array field but not of bytes
				value = getDeserializedObject(rs, i);
			}
		}
		else
		{                              // Other Object
			value = getDeserializedObject(rs, i);
		}
		return value;
	}

	private static String getAsciiString(ResultSet rs, int colidx)
	throws SQLException, IOException
	{
        String result = null;
        // Returns null for SQL NULL and the empty string for an empty value. The stream is drained
        // in 32 KB reads, each chunk decoded with the platform default charset, and closed once
        // read returns -1.
        InputStream in = rs.getAsciiStream(colidx);
		if (in == null) return null;
        StringBuffer str = new StringBuffer(32768);
		byte[] byteBuffer = new byte[32768];
		int numBytes;

		for (numBytes = in.read (byteBuffer); numBytes != -1; numBytes = in.read (byteBuffer))
		{
			str.append(new String (byteBuffer, 0, numBytes));
		}

		in.close();
        result = str.toString();
		return result;
	}

	// jdxValueType codes are the same as for setSQLValue
	public static final Object getSQLValue(ResultSet rs, int count, short jdxValueType, ColumnInfo colInfo, int debugLevel)
	throws SQLException, IOException
	{
		Object value;               // value to be returned as a JDX attribute value
		// Reverses setSQLValue: the column type picks the getter and jdxValueType picks the
		// wrapper class. Primitive getters return 0 or false for SQL NULL, so numeric and BIT
		// columns come back as zero or false wrappers rather than null. The object getters
		// (getString, getBytes, getDate, getBigDecimal, getObject) return null for SQL NULL.
		int type = colInfo.getType();

        if (debugLevel == 0) JXUtilities.debugMessage(0, debugLevel, " In getSQLValue, count=" + count + ", column=" + colInfo.getName() + " of sqlType " + type + ", jdxJavaType=" + jdxValueType);

        switch (type)
        {
            case Types.CHAR:
            case Types.VARCHAR:
                if (jdxValueType == 0)
                {
                    String s = rs.getString(count);
                    // For code 0 only the first character is kept, so "ABC" gives 'A'; null or
                    // empty text gives null.
                    value = (s == null || s.length() == 0) ? null : new Character(s.charAt(0));
                }
                else                                            value = rs.getString(count);
            break;
            case Types.BIT:  // 1 bit
            {
                // Autoboxed Boolean; a SQL NULL reads as false.
                value = rs.getBoolean(count);
            }
            break;
            case Types.VARBINARY:
            case Types.BLOB:
            case Types.BINARY:
            case Types.LONGVARBINARY:
                value = rs.getBytes(count);
            break;
            case Types.DATE:
            case 9: // older date type code
            {
                java.sql.Date date = rs.getDate(count);
                if (date == null) value = null;
                else if (jdxValueType == 14)        value = new java.sql.Time(date.getTime());
                else if (jdxValueType == 15)    value = new java.sql.Timestamp(date.getTime());
                else if (jdxValueType == 13)        value = new java.sql.Date(date.getTime());
                else value = date;
            }
            break;
            case Types.TIME:
            case 10: // older time type code
            {
                java.sql.Time t = rs.getTime(count);
                if (t == null) value = null;
                else if (jdxValueType == 12)    value = new java.util.Date(t.getTime());
                else if (jdxValueType == 13)        value = new java.sql.Date(t.getTime());
                else if (jdxValueType == 15)    value = new java.sql.Timestamp(t.getTime());
                else value = t;
            }
            break;
            case Types.TIMESTAMP:
            case 11: // older timestamp type code
            {
                java.sql.Timestamp s = rs.getTimestamp(count);
                if (s == null) value = null;
                else if (jdxValueType == 14)    value = new java.sql.Time(s.getTime());
                else if (jdxValueType == 12)    value = new java.util.Date(s.getTime());
                else if (jdxValueType == 13)        value = new java.sql.Date(s.getTime());
                else value = s;
            }
            break;
            case Types.BIGINT:
            {
                // Narrower getters leave range conversion to the driver. A Boolean is true only
                // for exactly 1, so 2 gives false. A BigInteger is built from the long's text, so
                // it never exceeds the long range.
                if (jdxValueType == 6)    value = new Long (rs.getLong(count));
                else if (jdxValueType == 3)    value = new Byte(rs.getByte(count));
                else if (jdxValueType == 4)    value = new Short(rs.getShort(count));
                else if (jdxValueType == 5)    value = new Integer(rs.getInt(count));
                else if (jdxValueType == 2)    value = (new Boolean(rs.getShort(count) == 1));
                else if (jdxValueType == 10)    value =(new java.math.BigInteger(new Long(rs.getLong(count)).toString()));
                else value = new Long (rs.getLong(count));
            }
            break;
            case Types.INTEGER:
            {
                if (jdxValueType == 5) value = new Integer(rs.getInt(count));
                else if (jdxValueType == 4) value = new Short(rs.getShort(count));
                else if (jdxValueType == 3)    value = new Byte(rs.getByte(count));
                else if (jdxValueType == 2)    value = (new Boolean(rs.getShort(count) == 1));
                else if (jdxValueType == 10)    value =(new java.math.BigInteger(new Integer(rs.getInt(count)).toString()));
                else if (jdxValueType == 6)    value = new Long(rs.getLong(count));
                else if (jdxValueType == 12)    value = new java.util.Date(rs.getLong(count));
                else value = new Integer(rs.getInt(count));
            }
            break;
            case Types.DECIMAL:
            case Types.NUMERIC:
            {
                // Code 11 keeps the exact BigDecimal. Codes 8 and 7 convert to binary floating
                // point, so 0.1 becomes the nearest double or float.
                if (jdxValueType == 8) value = new Double(rs.getDouble(count));
                else if (jdxValueType == 7) value = new Float(rs.getFloat(count));
                else if (jdxValueType == 11) value = rs.getBigDecimal(count);
                else if (jdxValueType == 6) value = new Long(rs.getLong(count));
                else if (jdxValueType == 5) value = new Integer(rs.getInt(count));
                else if (jdxValueType == 4) value = new Short(rs.getShort(count));
                else if (jdxValueType == 3) value = new Byte(rs.getByte(count));
                else if (jdxValueType == 2) value = (new Boolean(rs.getShort(count) == 1));
                else if (jdxValueType == 10) value = (new java.math.BigInteger(new Long(rs.getLong(count)).toString()));

                else                            value = rs.getObject(count);
            }
            break;
            case Types.SMALLINT:
                // Any code other than 4, 3 or 2 still gets a Short.
                if (jdxValueType == 4) value = new Short(rs.getShort(count));
                else if (jdxValueType == 3) value = new Byte(rs.getByte(count));
                else if (jdxValueType == 2) value = (new Boolean(rs.getShort(count) == 1));
                else value = new Short(rs.getShort(count));
            break;
            case Types.TINYINT:
                // Any code other than 3 or 2, including 4, returns a Short.
                if (jdxValueType == 3) value = new Byte(rs.getByte(count));
                else if (jdxValueType == 2) value = (new Boolean(rs.getShort(count) == 1));
                else value = new Short(rs.getShort(count));
            break;
            case Types.FLOAT:
            {
                if (jdxValueType == 7) value = new Float(rs.getFloat(count));
                else if (jdxValueType == 8) value = new Double(rs.getDouble(count));
                else if (jdxValueType == 11) value = (rs.getBigDecimal(count));
                else if (jdxValueType == 5) value = new Integer(Double.valueOf(rs.getDouble(count)).intValue());
                else value = rs.getObject(count);
            }
            break;
            case Types.REAL:
                    {
                if (jdxValueType == 7) value = new Float(rs.getFloat(count));
                else if (jdxValueType == 8) value = new Double(rs.getDouble(count));
                else if (jdxValueType == 11) value = (rs.getBigDecimal(count));
                else if (jdxValueType == 5) value = new Integer(Double.valueOf(rs.getDouble(count)).intValue());
                else value = rs.getObject(count);
            }
            break;
            case Types.DOUBLE:
            {
                if (jdxValueType == 8) value = new Double(rs.getDouble(count));
                else if (jdxValueType == 7) value = new Float(rs.getFloat(count));
                else if (jdxValueType == 11) value = rs.getBigDecimal(count);
                else if (jdxValueType == 5) value = new Integer(rs.getInt(count));
                else value = rs.getObject(count);
            }
            break;
            case Types.LONGVARCHAR:
            case Types.CLOB: // String
                value = getAsciiString(rs, count); // string value or null
            break;
            case Types.NVARCHAR:
            case Types.ROWID:
            {
                // Read the column contents incrementally as ASCII bytes
                InputStream in = rs.getAsciiStream (count);

                // Reads the same way as getAsciiString, inline: null for SQL NULL, otherwise the
                // concatenated 32 KB chunks.
                if (in == null) value = null;
                else {
                    byte[] byteBuffer = new byte[32768];
                    int    numBytes;

                    StringBuffer str = new StringBuffer(32768);
                    for (numBytes = in.read (byteBuffer); numBytes != -1; numBytes = in.read (byteBuffer)) {
                        str.append(new String (byteBuffer, 0, numBytes));
                    }
                    in.close();
                    value = str.toString();
                }
            }
            break;
            case Types.OTHER:
            {
                // Codes 8 and 7 read numerically, code 1 reads an ASCII stream, and every other
                // code returns the driver's object.
                JXUtilities.debugMessage(1, debugLevel, " In getSQLValue, column " + colInfo.getName() + " of sqlType java.sql.Types.OTHER , jdxJavaType  " + jdxValueType);

                if (jdxValueType == 8) value = new Double(rs.getDouble(count));
                else if (jdxValueType == 7) value = new Float(rs.getFloat(count));
                else   if (jdxValueType == 1)
                {
                    value  = getAsciiString(rs,count); // string value or null
                }
                else value = rs.getObject(count);
            }
            break;
            default:
            {
                JXUtilities.debugMessage(1, debugLevel, " In getSQLValue, column " + colInfo.getName() + " of sqlType " + type + ", jdxJavaType  " + jdxValueType);

                    // Column types not handled above come back as the driver's getObject form,
                    // with no conversion by code.
                    value = rs.getObject(count);  // Simply return the Object form
            }
        } // switch

        return value;
	} // getSQLValue


	/**
	 * SimpleDateFormat is not thread-safe, so getTypedWrapperValue locks on this shared instance
	 * for every parse; any other user of this public field must take the same lock. The
	 * no-argument constructor uses the default locale's pattern.
	 */
	public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

	/**
	 * Any failure, such as unparsable text, a null value or charAt on an empty string, is rethrown
	 * as a JDXException carrying the cause's message. Boolean.valueOf never fails, so "yes" gives
	 * false. Code 9 is parsed as a BigDecimal, the same as code 11.
	 */
	public static final Object getTypedWrapperValue(String value, short jdxValueType) throws JDXException
	{
		try {
			switch (jdxValueType)
			{
				case 0: // char
					return value.charAt(0);
				case 1: // String
					return value;
				case 2: // Boolean
					return Boolean.valueOf(value);
				case 3: // Byte
					return Byte.valueOf(value);
				case 5: // Integer
					return Integer.valueOf(value);
				case 4: // Short
					return Short.valueOf(value);
				case 6: // Long
					return Long.valueOf(value);
				case 7: // Float
					return Float.valueOf(value);
				case 8: // Double
					return Double.valueOf(value);
				case 9:
					return new java.math.BigDecimal(value);
				case 10: // BigInteger
					return new java.math.BigInteger(value);
				case 11: // BigDecimal
					return new java.math.BigDecimal(value);
				case 12: // util date
					synchronized (simpleDateFormat) { return simpleDateFormat.parse(value); }
				case 13: // sql date
					synchronized (simpleDateFormat) { return new java.sql.Date(simpleDateFormat.parse(value).getTime()); }
				case 14: // time
					synchronized (simpleDateFormat) { return new java.sql.Time(simpleDateFormat.parse(value).getTime()); }
				case 15: // timestamp
					synchronized (simpleDateFormat) { return new java.sql.Timestamp(simpleDateFormat.parse(value).getTime()); }
			} // switch
		}
		catch (Exception e)
		{
			throw new JDXException("Value " + value + " not in expected format. " + e.getMessage());
		}
		// Reached only for codes with no case, such as a negative code or one above 15; the string
		// comes back unchanged.
		return value;
	}

} // End of class JDXRTUtil
