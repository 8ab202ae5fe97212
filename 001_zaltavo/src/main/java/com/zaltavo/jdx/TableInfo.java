/*
 * Holds the column metadata of one database table in a Hashtable keyed by column name. Columns
 * come either in one pass from JDBC DatabaseMetaData.getColumns through addTableInfo, or one at a
 * time through addColumnInfo. Virtual tables skip the metadata read. Before that read the table
 * name is rewritten to the DBMS identifier case, and getColumnInfo retries lookups in upper and
 * then lower case.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

public class TableInfo
{
  String     name;
  Hashtable  columns;
  ClassInfo  classInfo;
  int        dbType;
  boolean    virtual;
  /**
   * The default is replaced by the DatabaseInfo debug level in the constructor.
   */
  int		 debugLevel = 5;
  
  public TableInfo(String tablename, DatabaseInfo dbInfo)
  {
    name = tablename;
    columns = new Hashtable();
    classInfo = null;
    dbType = dbInfo.getDBType();
    virtual = false;
    debugLevel= dbInfo.getDebugLevel();
  }
  
  public String getName()
  {
    return name;
  }
  
  public Enumeration getColumns()
  {
    return columns.elements();
  }
  
  public int getColumnCount()
  {
    return columns.size();
  }
  public void resetColumns()
  {
    columns = new Hashtable();
  }
  
  // Keeps the first associated classInfo; later calls do not replace it.
  public void setClassInfo(ClassInfo cInfo)
  {
    if (null == classInfo) {
      classInfo = cInfo;
    }
  }
  
  public ClassInfo getClassInfo()
  {
    return classInfo;
  }
  
  public void setVirtual(boolean value)
  {
	  virtual = value;
  }
  
  public boolean isVirtual()
  {
	  return virtual;
  }
  
  public void addTableInfo(DatabaseMetaData dbMetaData, String schema)
      	 throws SQLException
  {
	  if (virtual) {
		  return; // We don't capture virtual Table Info.
	  }
	  
      JXUtilities.debugMessage(1, debugLevel, "\nAdding TableInfo for " + name);
  
      // Modify table name to reflect DBMS case policy
      try {
    	  // Names starting with a double quote keep their case, and an unquoted "emp" becomes
    	  // "EMP" where the DBMS stores upper case identifiers. The change to the name field is
    	  // permanent, and a failure in these metadata queries leaves the name unchanged.
    	  if (name.charAt(0) != '"' && !dbMetaData.storesMixedCaseIdentifiers()) {
    		  if (dbMetaData.storesUpperCaseIdentifiers()) {
    			  name = name.toUpperCase();
    		  } else if (dbMetaData.storesLowerCaseIdentifiers()) {
    			  name = name.toLowerCase();
    		  }
    	  }
      } catch (Exception ex) {
          // Ignore
      }
      
      // A null catalog with the pattern "%" requests every column of the table within the given
      // schema.
      ResultSet  resultSet = dbMetaData.getColumns(null, schema, name, "%");
      // The finally block closes the result set even when reading a row throws.
      try {
      JXUtilities.debugMessage(0, debugLevel, "After getColumns call for table " + name);
     
      // Counts rows so that, for dbType 23, ordinal positions run 1, 2, 3 in result order.
      int        i = 0;
      while (resultSet.next()) {
        String      columnName = resultSet.getString(4).trim(); // strip surrounding spaces
        ColumnInfo  cInfo;

        // For dbType 23 nullability is always false and the ordinal comes from the row counter
        // rather than result columns 11 and 17.
        if (dbType == 23) {
        	cInfo = new ColumnInfo(columnName, resultSet.getShort(5), // dataType
        						   resultSet.getString(6),  // dataTypeName
        						   resultSet.getInt(7),     // columnSize
        						   resultSet.getInt(9),     // decimalDigits
        						   false,				    //   isNullable
        						   0, 					    // userData
        						   ++i); // ordinalPosition
        } else {
            // A column counts as nullable only when JDBC NULLABLE equals columnNullable, which is
            // 1.
            cInfo = new ColumnInfo(columnName, resultSet.getShort(5), // dataType
		    			   		  resultSet.getString(6),  // dataTypeName
		    			   		  resultSet.getInt(7),     // columnSize
		    			   		  resultSet.getInt(9),     // decimalDigits
		    			   		  resultSet.getInt(11)==1, //   isNullable
		    			   		  0, 					   // userData
		    			   		  resultSet.getInt(17)); // ordinalPosition
        }

        // For these database types, DECIMAL or NUMERIC columns without a scale are treated as INTEGER
        if (((dbType == 9) || (dbType == 10)) && ((cInfo.getType() == Types.DECIMAL || cInfo.getType() == Types.NUMERIC) && cInfo.getScale() == 0)) {
    		// For example, a NUMERIC(10,0) column is stored as INTEGER when dbType is 9 or 10.
    		cInfo.setType(Types.INTEGER);
    	}
        
        // Keyed by the trimmed name; a repeated name replaces the earlier entry.
        columns.put(columnName, cInfo);
      }
      } finally {
        resultSet.close();
      }
  }
  
  public void addColumnInfo(ColumnInfo cInfo)
  {
      columns.put(cInfo.getName(), cInfo);
  }
  
  // Caller must ensure that column name is never null
  public ColumnInfo getColumnInfo(String columnName)
  {
      ColumnInfo  cInfo;
      
      // Lookup order is exact, then upper case, then lower case, so "Salary" finds a column stored
      // as SALARY, while a mixed-case key is found only by an exact match.
      if (null == (cInfo = (ColumnInfo) columns.get(columnName))) {
          cInfo = (ColumnInfo) columns.get(columnName.toUpperCase());
      }

      if (cInfo == null) {
          cInfo = (ColumnInfo) columns.get(columnName.toLowerCase());
      }

      return cInfo;
  }
  
  /**
   * Columns are logged in Hashtable enumeration order, not in ordinal order.
   */
  public void Dump()
  {
      JXUtilities.log("Table Name=" + name);
      
      Enumeration nEnum = columns.elements();

      while (nEnum.hasMoreElements()) {
        ColumnInfo cInfo = (ColumnInfo) nEnum.nextElement();
        
        cInfo.Dump();
      }
  }
}
