/*
 * Runs a mapped stored procedure through a JDBC CallableStatement and returns every result as a
 * tagged entry list. executeSP looks up the SPInfo, then bindParameters binds IN/INOUT values and
 * registers RETURN/INOUT/OUT parameters before execution. Each result set becomes either mapped
 * objects built by collectObjects or column names plus raw values, and each positive update count
 * becomes its own entry. Out values are read by collectOutParameters after the loop. executeSP
 * sets spName, spInfo, maxRows and rowCount as fields before the helpers read them.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class JDXSP {

	ConnectionContext context;
	Connection connection;
	DatabaseInfo databaseInfo;
	int dbType;

	// ======================================================================
	long planId; // This is the planId used when setting the plan
	long maxRows;
	long rowCount;
	List plan;
	String spName;
	SPInfo spInfo;
	
	int debugLevel;	
	
	// ======================================================================

	/**
	 * Constructor.
	 * 
	 * Creates a JDXSP that executes stored procedures on the connection of the
	 * given context.
	 */

	public JDXSP(ConnectionContext context, int debugLevel) {

		// maxRows -1 means no row limit. executeSP resets rowCount at each call, so it keeps
		// counting across every class-mapped result set of one call.
		planId = 0;
		plan = null;
		maxRows = -1;
		rowCount = 0;

		this.context = context;
		this.connection = context.connection;
		this.databaseInfo = context.databaseInfo;
		this.dbType = databaseInfo.getDBType();
		spName = null;
		spInfo = null;
		this.debugLevel = debugLevel;
	}

	
	public void setupPlan(long planId, List plan) throws Exception {
		this.planId = planId; // This is the planId used when setting the plan
		this.plan = plan;
	}	
		
	/**
	* Returns List of entities with the following elements:
	* 
	* SP_RESULTSET_VALUES, List columns, List(s) fetched values
	* SP_CLASS_OBJECTS, classname, List of objects fetched
	* SP_OUT_VALUES, followed by name/value pairs of the return, inout and out parameters
	* SP_UPDATE_COUNT, count of updated rows
	* 
	*/
	public List executeSP(String spName, List params, long maxRows) throws Exception {

		this.spName = spName;
		// The SPInfo supplies the call statement, the parameter columns and the class mapped to
		// each result set, so nothing can run without it.
		spInfo = databaseInfo.getSPInfo(spName);
		if (spInfo == null) {
			throw new JDXException(
					"No stored procedure " + spName + " defined for OR-Mapping ");
		}

		List results = new ArrayList();

		String sql;
		if ((sql = spInfo.getStatement()) == null) {
			throw new JDXException("JDX internal error.  No stored procedure statement found for " + spName);		
		}
		
		JXUtilities.debugMessage(3, debugLevel, "Current threadId=" + Thread.currentThread().getName() +
                ": ConnectionId=" + context.connectionId + 
                ": Invoking stored procedure with  " + sql);	
				
		CallableStatement callStatement = null;

		try {
			callStatement = connection.prepareCall(sql);
			
			// Binding and out-parameter registration must happen before execute. The returned
			// count later decides whether an SP_OUT_VALUES entry is added.
			int outCount = bindParameters(callStatement, params);
			boolean isResultSet = callStatement.execute();
			SQLWarning warnings = callStatement.getWarnings();
		
			// Warnings are printed and cleared only when debugLevel is 3 or less, so the same
			// warning chain is not printed again at the next check.
			if (debugLevel <= 3) {
				if (warnings != null) {
					JDXUtil.printSQLWarning(warnings);
					callStatement.clearWarnings();
				}
			}			
			
			int updateCount = -1;
			this.maxRows = maxRows;
			// rowCount is reset once per call, not per result set, so maxRows caps the total
			// objects across all class-mapped result sets; raw-value result sets do not advance
			// it.
			rowCount = 0;
			// Result set indexes are 1-based: the counter is incremented before getResultsetClass
			// is called, so the first result set is looked up as index 1.
			int resultSetIndex = 0;
			// loop through the available result sets.
			do {
				if (isResultSet) {
					ResultSet rs = callStatement.getResultSet();			

					warnings = callStatement.getWarnings();	
					if (debugLevel <= 3) {
						if (warnings != null) {
							JDXUtil.printSQLWarning(warnings);
							callStatement.clearWarnings();
						}
					}								
					
					// increment resultSetIndex
					resultSetIndex++;
					ArrayList entry = null;

					// Columns are keyed by name and carry their 1-based position, which
					// matchAttribsWithColumns uses to pair attributes with columns.
					Hashtable columns = collectColumnsInfo(rs, dbType, debugLevel);
					ClassInfo resultsetClass = spInfo
							.getResultsetClass(resultSetIndex);
					if (resultsetClass == null) {
						JXUtilities.debugMessage(1, debugLevel,
								"No configured class found for the reslutset " + resultSetIndex);

						// No configured class: return the column names and
						// the raw values
						ResultSetMetaData rsmd = rs.getMetaData();
						List rscolumns = JDXSql.getResultSetColumnNames(rsmd);
						List vals = JDXSql.getResultSetValues(rs, rsmd,
								this.maxRows, false);
						entry = new ArrayList(3);
						entry.add(JDXS.SP_RESULTSET_VALUES);
						entry.add(rscolumns);
						entry.add(vals);
					} else {
						JXUtilities.debugMessage(1, debugLevel, 
								"Considering reslutset " + resultSetIndex + " for spClass "
										+ resultsetClass.getName());
						// Matching must come before collectObjects, because collectObjects places
						// each attribute by its matched column position.
						SPInfo.matchAttribsWithColumns(resultsetClass, columns);
						List objects = collectObjects(resultsetClass, rs);
						entry = new ArrayList(3);
						entry.add(JDXS.SP_CLASS_OBJECTS);
						entry.add(resultsetClass.getName());
						entry.add(objects);
					}
					rs.close();
					results.add(entry);

				} else {
					// no results. update counts are available
					if ((updateCount = callStatement.getUpdateCount()) > 0) {
						// one more entity for the updatecount.
						int uc = updateCount;
						List entry = new ArrayList(2);
						entry.add(JDXS.SP_UPDATE_COUNT);
						entry.add(Integer.valueOf(uc));
						results.add(entry);
					}
				}
				// see if there are more results to process
				isResultSet = callStatement.getMoreResults();
				warnings = callStatement.getWarnings();	
				
				if (debugLevel <= 3) {
					if (warnings != null) {
						JDXUtil.printSQLWarning(warnings);
						callStatement.clearWarnings();
					}
				}							
				
			} while (isResultSet || (updateCount = callStatement.getUpdateCount()) != -1);

			// Out parameters are read only after every result has been consumed, and the entry is
			// omitted when nothing was registered.
			if (outCount > 0) {
				ArrayList outValues = new ArrayList();
				outValues.add(JDXS.SP_OUT_VALUES);
				collectOutParameters(callStatement, outValues);
				results.add(outValues);
			}

		} catch (SQLException sqlEx) {
			// The exception is logged and rethrown unchanged; the finally block closes the
			// statement on both paths.
			JDXUtil.printSQLException(sqlEx);
			throw sqlEx;
		} finally {
			if (callStatement != null) {
				callStatement.close();
			}
		}
		return results;
	}

	// -----------------------------------------------------------------------------------
	/*
	 * collectObjects - collects the attrib values in the provided result set rs
	 * to objects of the provided class. Returns a List of objects.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
    private List collectObjects(ClassInfo classInfo, ResultSet rs)
			throws Exception {

		List objects = new ArrayList();
		Class theClass = classInfo.getJavaClass();
		Enumeration attribsEnum = classInfo.getAttribs();

		// Get an array of AttribInfo objects ordered by column position
		AttribInfo attribsArray[] = new AttribInfo[classInfo
				.getNumSimpleAttribs()];
		// Each attribute goes into the slot at its column position minus 1, e.g. an attribute
		// matched to column 3 lands in slot 2. A position outside 1..getNumSimpleAttribs throws,
		// and an unfilled slot gives a null attribute in the loop below.
		while (attribsEnum.hasMoreElements()) {
			AttribInfo attrib = (AttribInfo) attribsEnum.nextElement();
			attribsArray[attrib.getColumnInfo().getPosition() - 1] = attrib;
		}

		while (rs.next()) {
			// newInstance needs an accessible no-argument constructor on the mapped class.
			Object obj = theClass.newInstance();
			for (int i = 0; i < attribsArray.length; i++) {
				AttribInfo attrib = (AttribInfo) attribsArray[i];
				if (debugLevel == 0) {
					JXUtilities.debugMessage(0, debugLevel, 
							"Considering atrib " + attrib.getName());
				}
				// The slot index plus one is the result column read, so attribute order here
				// equals result column order.
				attrib.getSQLValue(rs, i + 1, obj, debugLevel);
			}
			objects.add(obj);
			rowCount++;
			// The limit is checked after a row is added, so at least one row is taken even when
			// the limit is already reached. For example, with maxRows 5 and rowCount already 5
			// from an earlier result set, one object is added, rowCount becomes 6, and the loop
			// stops.
			if (maxRows != -1) {
				if (rowCount >= maxRows) {
					break; // while (rs.next())
				}
			}
		}

		return objects;

	}
	
	
	/**
	 * bind all parameters on statement.
	 */
	private int bindParameters(CallableStatement callStatement, List params)
			throws Exception {

		// read each IN and INOUT parameter value.
		if (debugLevel == 0) {
			JXUtilities.debugMessage(0, debugLevel, 
					"Setting parameters for stored procedure " + spName);
		}				
		
		List columns;
		int numColumns;
		// Parameters pair with IN and INOUT columns by list index and must match their count
		// exactly. When the procedure has no such columns, params is not checked at all.
		if ( (numColumns = (columns = spInfo.getInAndInoutColumns()).size()) > 0) 
		{
			if ((params == null) || (params.size() != numColumns)) {
				throw new JDXException("Mismatch in number of input parameters for the stored procedure "
						+ spName + "; needed " + numColumns + " params");
			}
			for (int i = 0; i < numColumns; i++) {
				ColumnInfo column = (ColumnInfo) (columns.get(i));
				Object obj = params.get(i);
				short type;
				// null values are bound with type code 1
				if (obj == null)
					type = 1;
				else
					type = JDXUtil.getJDXJavaPrimitiveType(obj.getClass());
				if (debugLevel == 0) {
					JXUtilities.debugMessage(0, debugLevel,
					" Setting in/inout parameter " + column.getName()
							+ " to value " + obj);
				}												
				// The value is bound at the column's own statement position, not at i+1, so the
				// list order only decides which param goes with which column.
				JDXRTUtil.setSQLValue(callStatement, column.getPosition(), obj,
						type, column, debugLevel);
			}
		}
		// register all columns for RETURN, INOUT and OUT attributes
		int outCount = 0;
		
		// RETURN-COLUMN is preassigned a fixed positionId = 1
		ColumnInfo rColumn; 
		if( (rColumn = spInfo.getReturnColumnInfo()) != null) {
			if (debugLevel == 0) {
				JXUtilities.debugMessage(0, debugLevel, 
						" Registering RETURN column="
						+ rColumn.getName() + "  as out parameter 1");
			}						
			// The RETURN column uses statement index 1 and counts toward outCount like the other
			// out parameters.
			callStatement.registerOutParameter(1, rColumn.getType());
			outCount++;
		}
		
		// Positions come from the keys of the INOUT hashtable and are taken in step with the
		// columns enumeration. The two must yield the same count in matching order, or a position
		// goes with the wrong column or nextElement throws.
		Enumeration positions = spInfo.getInoutColumnsHashtable().keys();
		Enumeration columnsEnum = spInfo.getInoutColumns();
		while (columnsEnum.hasMoreElements()) {
			Integer pos = (Integer) (positions.nextElement());
			ColumnInfo column = (ColumnInfo) (columnsEnum.nextElement());
			if (debugLevel == 0) {
				JXUtilities.debugMessage(0, debugLevel, 
						" Registering INOUT column="
						+ column.getName() + "  as out parameter " + pos);
			}			
			callStatement.registerOutParameter(pos.intValue(), column.getType());
			outCount++;
		}
		positions = spInfo.getOutColumnsHashtable().keys();
		columnsEnum = spInfo.getOutColumns();
		while (columnsEnum.hasMoreElements()) {
			Integer pos = (Integer) (positions.nextElement());
			ColumnInfo column = (ColumnInfo) (columnsEnum.nextElement());
			if (debugLevel == 0) {
				JXUtilities.debugMessage(0, debugLevel, 
						" Registering OUT column="
						+ column.getName() + "  as out parameter " + pos);
			}						
			callStatement.registerOutParameter(pos.intValue(), column.getType());
			outCount++;
		}
		// The count covers the RETURN, INOUT and OUT registrations. For example, one RETURN column
		// and two OUT columns give 3.
		return outCount;
	}	
	

	private void collectOutParameters(CallableStatement callStatement, List outValues) 
		throws SQLException {
	
		if (debugLevel == 0) {
			JXUtilities.debugMessage(0, debugLevel, 
					"Collecting parameters for stored procedure " + spName);
		}						
		// RETURN-COLUMN is preassigned a fixed positionId = 1
		ColumnInfo rColumn;
		// Name/value pairs are appended in registration order (RETURN, INOUT, OUT), giving
		// [SP_OUT_VALUES, name1, value1, name2, value2, ...].
		if( (rColumn = spInfo.getReturnColumnInfo()) != null) {
			if (debugLevel == 0) {
				JXUtilities.debugMessage(0, debugLevel, 
						" Collecting RETURN param 1, column="
						+ rColumn.getName());								
			}			
			outValues.add(rColumn.getName());			
			outValues.add(callStatement.getObject(1));
		}	
		
		
		// The same key/column pairing as in bindParameters is used, so each value is read from the
		// position it was registered at.
		Enumeration positions = spInfo.getInoutColumnsHashtable().keys();
		Enumeration columns = spInfo.getInoutColumns();
		while (columns.hasMoreElements()) {
			Integer pos = (Integer) (positions.nextElement());
			ColumnInfo column = (ColumnInfo) (columns.nextElement());
			if (debugLevel == 0) {
				JXUtilities.debugMessage(0, debugLevel, 
						" Collecting INOUT param " + pos.intValue() + ", column="
						+ column.getName());			
			}					
			outValues.add(column.getName());
			outValues.add(callStatement.getObject(pos.intValue()));
		}
		positions = spInfo.getOutColumnsHashtable().keys();
		columns = spInfo.getOutColumns();
		while (columns.hasMoreElements()) {
			Integer pos = (Integer) (positions.nextElement());
			ColumnInfo column = (ColumnInfo) (columns.nextElement());
			if (debugLevel == 0) {
				JXUtilities.debugMessage(0, debugLevel, 
						" Collecting OUT param " + pos.intValue() + ", column="
						+ column.getName());
			}						
			outValues.add(column.getName());
			outValues.add(callStatement.getObject(pos.intValue()));
		}
	}	

	// ------------------------------------------------------------------------
	public static Hashtable collectColumnsInfo(ResultSet rs, int dbType, int debugLevel)
			throws SQLException {
		// Entries are keyed by column name, so a repeated name in the result set keeps only the
		// last column's info and position.
		Hashtable columns = new Hashtable();
		ResultSetMetaData metaData = rs.getMetaData();
		int numColumns = metaData.getColumnCount();
		if (debugLevel == 0) {
			JXUtilities.debugMessage(0, debugLevel, 
					"In collectColumnsInfo: numColumns =" + numColumns);
		}						
		for (int i = 1; i <= numColumns; i++) {
			String colName = metaData.getColumnName(i);
			ColumnInfo col = new ColumnInfo(colName, metaData.getColumnType(i),
					metaData.getColumnTypeName(i), metaData.getPrecision(i),
					metaData.getScale(i), (metaData.isNullable(i) == ResultSetMetaData.columnNullable), 
					0, 0);

			// For db types 9 and 10, NUMERIC and DECIMAL columns with a
			// scale of 0 are treated as INTEGER columns.
			if ((dbType == 9) || (dbType == 10)) {
				// The conversion changes only the stored type code; precision and scale stay as
				// the metadata reported them.
				if ((col.getType() == Types.NUMERIC) || (col.getType() == Types.DECIMAL)) {
					if (col.getScale() == 0) {
						col.setType(Types.INTEGER);
					}
				}
			}
			// Positions are 1-based like JDBC column indexes; collectObjects subtracts 1 to get an
			// array slot.
			col.setPosition(i);
			columns.put(colName, col);
		}
		return columns;
	}	

}
