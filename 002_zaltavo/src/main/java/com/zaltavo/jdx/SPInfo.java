package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * SPInfo stores stored procedure related information  for a single stored procedure.
 */

public class SPInfo
{
	String name;									// Stored procedure name
	
	int spType;										// Stored procedure type, one of the following -
													// DatabaseMetaData.procedureNoResult
													// DatabaseMetaData.procedureReturnsResult
													
	String statement;								// CallableStatement string to execute SProcedure
    
	// In general, a stored procedure can have three kinds of parameters: IN, INOUT and OUT.
	// A stored procedure can have at most one returnColumn column. If a stored procedure has
	// a parameter defined as the returnColumn value then it is stored separately.

	boolean exists;									// true if stored procedure exists in an RDBMS, false otherwise
	/**
	 * One counter numbers return, IN, INOUT and OUT parameters alike. Positions are 1-based, in
	 * the order columns are added.
	 */
	int paramCount;									// Number of parameters for this stored procedure
	ColumnInfo returnColumn;						// The return value column, if any
	Hashtable<Integer, ColumnInfo> inColumns;		// Parameters of only IN type
	Hashtable<Integer, ColumnInfo> inoutColumns;	// Parameters of only INOUT type
	Hashtable<Integer, ColumnInfo> outColumns;		// Parameters of only OUT type
	/**
	 * The Vector keeps insertion order, which follows metadata order.
	 */
	Vector<ColumnInfo> inAndInoutColumns;			// Parameters of IN or INOUT types, in position order
		
	ClassInfo outClass;								// Class for parameters of type OUT
    
	boolean hasExplicitOutColumns;					// true if explicit JDX mapping indicated OUT parameters
	boolean hasExplicitReturnColumn;				// true if explicit JDX mapping indicated the 'return' column
																	
	int resultsetCount;
	Hashtable<Integer, ClassInfo> resultsetClasses;					// ClassInfo for each Resultset from the stored procedure
	Hashtable<Integer, Hashtable<String, ColumnInfo>> resultsetColumns;// ColumnInfos for each Resultset, keyed by column name
	DatabaseInfo databaseInfo;
	int dbType;									// RDBMS type
	boolean wrapArgs; 							// Should wrap args in ()?

	/**
	 * This default is replaced by the database's level in the constructor.
	 */
	int debugLevel = 5;
	
	
	
	public SPInfo(String name, DatabaseInfo databaseInfo)
	{
		this.name = name;
		spType = DatabaseMetaData.procedureResultUnknown; // 0
		statement = null;
		exists = false;

		paramCount = 0;
		returnColumn = null;
		inColumns = new Hashtable<Integer, ColumnInfo>();
		inoutColumns = new Hashtable<Integer, ColumnInfo>();
		outColumns = new Hashtable<Integer, ColumnInfo>();	// stored procedure parameter index ==> column
		inAndInoutColumns = new Vector<ColumnInfo>();

		outClass = null;
		hasExplicitOutColumns = false;
		hasExplicitReturnColumn = false;
	    
		resultsetCount = 0;
		resultsetColumns = new Hashtable<Integer, Hashtable<String, ColumnInfo>>();
		resultsetClasses = new Hashtable<Integer, ClassInfo>();
		this.databaseInfo = databaseInfo;
		dbType = databaseInfo.getDBType();
		wrapArgs = true; // By default, wrap all parameters in ()
		debugLevel = databaseInfo.getDebugLevel();
	}
	
	/**
	 * Returns the name of the stored procedure.
	 *
	 * @return	the name of the stored procedure.
	 */
	public String getName()
	{
		return name;
	}
	
	public int getSPType()
	{
		return spType;
	}
	
	/**
	 * Returns the call string to be used in a
	 * CallableStatement() object from methods of this class!
	 *
	 * @return	the SQL callable statement for the stored procedure.
	 */
	public String getStatement()
	{
		return statement;
	}

	/**
	 * Returns whether the stored procedure exists i.e. was defined to the RDBMS.
	 *
	 * @return	true if the stored procedure exists, false otherwise.
	 */
	public boolean spExists()
	{
		return exists;
	}

	/**
	 * Add an out (explicit) column to this stored procedure.
	 *
	 * @param	name	OUT column name.
	 * @param	dataType SQL data type of the column.
	 * @exception	com.zaltavo.jdx.JDXException	Thrown if database does not support corresponding Java type.
	 */
	public void addExplicitOutColumn(String name, String dataType)
	throws JDXException
	{    
		// The position comes from the shared counter, so adding explicit columns before or after
		// addSPInfo decides their ? index.
		ColumnInfo cin = new ColumnInfo(name, JDXUtil.getJavaSQLType(dataType), 
				dataType, -1, 0, false,
				0, 0);	// JDX explicit out column
		
		if (debugLevel <= 2) {
			JXUtilities.debugMessage(2, debugLevel, "Adding explicit stored procedure out column " + name + ", SQLType=" + dataType);
			cin.Dump();
		}
		addOutColumn(cin); // explicit out column; parameter index updated by addOutColumn()
		// This flag makes addSPInfo skip OUT columns reported by the metadata.
		hasExplicitOutColumns = true;
	}
	
	/**
	 * Set explicit returnColumn Column for stored procedure
	 *
	 * @param	name	RETURN column name.
	 * @param	dataType SQL data type of the column.
	 * @exception	com.zaltavo.jdx.JDXException	Thrown if database does not support corresponding Java type.
	 */
	public void setExplicitReturnColumn(String name, String dataType)
	throws JDXException
	{
		ColumnInfo cin = new ColumnInfo(name, JDXUtil.getJavaSQLType(dataType), 
				dataType, -1, 0, false,
				0, 0);
		if (debugLevel <= 2) {
			JXUtilities.debugMessage(2, debugLevel, "Adding explicit stored procedure return column " + name + ", SQLType=" + dataType);
			cin.Dump();
		}
		setReturnColumn(cin); // explicit return column; parameter index updated by addOutColumn()
		// This flag makes addSPInfo skip a return column reported by the metadata.
		hasExplicitReturnColumn = true;
	}
	
	// Called by setExplicitReturnColumn() AND addSPInfo()
	private void setReturnColumn(ColumnInfo returnColumn)
	{
		this.returnColumn = returnColumn;
		// The return column also counts as an OUT parameter and takes a position. The call string
		// puts its ? first, so it should be the first column given a position.
		addOutColumn(returnColumn);	// Also add to outColumns
	}

	/**
	 * Returns the returnColumn ColumnInfo for the stored procedure (if any).
	 *
	 * @return	the ColumnInfo for the returnColumn parameter, null if no such parameter.
	 */
	public ColumnInfo getReturnColumnInfo()
	{
		return returnColumn;
	}

	/**
	 * Returns an Enumeration of IN parameters for the stored procedure.
	 * The elements of the Enumeration are ColumnInfos.
	 *
	 * @return	the Enumeration of IN parameters.
	 */
	public Enumeration<ColumnInfo> getInColumns()
	{
		return inColumns.elements();
	}

	/**
	 * Returns the Hashtable of IN parameters for the stored procedure.
	 * The values in the Hashtable are ColumnInfos.
	 *
	 * @return	the Hashtable of IN parameters.
	 */
	public Hashtable<Integer, ColumnInfo> getInColumnsHashtable()
	{
		return inColumns;
	}

	/**
	 * Returns an Enumeration of INOUT parameters for the stored procedure.
	 * The elements of the Enumeration are ColumnInfos.
	 *
	 * @return	the Enumeration of INOUT parameters.
	 */
	public Enumeration<ColumnInfo> getInoutColumns()
	{
		return inoutColumns.elements();
	}

	/**
	 * Returns the Hashtable of INOUT parameters for the stored procedure.
	 * The values in the Hashtable are ColumnInfos.
	 *
	 * @return	the Hashtable of INOUT parameters.
	 */
	public Hashtable<Integer, ColumnInfo> getInoutColumnsHashtable()
	{
		return inoutColumns;
	}

	/**
	 * Returns an Enumeration of IN or INOUT parameters for the stored procedure sorted by position.
	 * The elements of the Enumeration are ColumnInfos.
	 *
	 * @return	the Enumeration of IN or INOUT parameters.
	 */
	public Vector<ColumnInfo> getInAndInoutColumns()
	{
		return inAndInoutColumns;
	}

	// Assigns the next parameter position and adds the column to outColumns
	private void addOutColumn(ColumnInfo cin)
	{
		// With two IN parameters already numbered, an OUT column added here gets position 3.
		paramCount++;
		cin.setPosition(paramCount);
		outColumns.put(paramCount, cin);
	}
    
	/**
	 * Returns an Enumeration of OUT parameters for the stored procedure.
	 * The elements of the Enumeration are ColumnInfos.
	 *
	 * @return	the Enumeration of OUT parameters.
	 */
	public Enumeration<ColumnInfo> getOutColumns()
	{
		return outColumns.elements();
	}
	
	public Hashtable<Integer, ColumnInfo> getOutColumnsHashtable()
	{
		return outColumns;
	}
    
	public void setOutClass(ClassInfo outClass)
	{
		this.outClass = outClass;
	}
    
	public ClassInfo getOutClass()
	{
		return outClass;
	}
    
	// Add a new ClassInfo to the end of the ClassInfo list (in Hashtable)
	public void addResultsetClass(ClassInfo cin)
	{
		// Indexes start at 1. They keep growing after deletions until resetResultsetClasses.
		resultsetCount++;
		resultsetClasses.put(resultsetCount, cin);
	}
    
	// Indexes start at 1
	public ClassInfo getResultsetClass(int index)
	{
		ClassInfo result = null;
		if(index != -1)
			result = (ClassInfo) resultsetClasses.get(index);
		return result;
	}
	
	public int getClassKeyIndex(String className)
	{
		// If resultsetClasses has a ClassInfo named 'className'
		// then the corresponding index in the Hashtable is returned, else -1.
		int indexNum = -1, resultsetCount = getResultsetCount();
		ClassInfo resultsetClass;
		for(int i = 1; i <= resultsetCount; i++) {
			if((resultsetClass = getResultsetClass(i)) != null) {
				if(((resultsetClass.getName()).equals(className)))
					return i;
			}
		}
		return indexNum;
	}
	
	public void deleteResultsetClass(String className)
	{
		int index = getClassKeyIndex(className);
		if(index != -1)
			resultsetClasses.remove(index);
		else
			JXUtilities.log("The index returned from the getClassKeyIndex() is " + index);
	}
    
	public void resetResultsetClasses()
	{
		resultsetCount = 0;	
		resultsetClasses = new Hashtable<Integer, ClassInfo>();
	}
    
	public int getResultsetCount()
	{
		// resultsetCount is not decremented when a resultset class is deleted; it is the highest index
		return resultsetCount;
	}
    
	/**
	 * Set the Hashtable for an added Resultset from the stored procedure.
	 */
	public void setResultsetColumns(int resultsetNum, Hashtable<String, ColumnInfo> table)
	{
		JXUtilities.debugMessage(0, debugLevel, "setResultsetColumns for resultsetNum " + resultsetNum);
		resultsetColumns.put(resultsetNum, table);
	}
    
	public Hashtable<String, ColumnInfo> getResultsetHashtable(int resultsetNum)
	{
		// Returns null when no columns were set for that result set.
		return (Hashtable<String, ColumnInfo>)resultsetColumns.get(resultsetNum);
	}
    
	public Enumeration<ColumnInfo> getResultsetColumns(int resultsetNum)
	{
		@SuppressWarnings("rawtypes")
		Hashtable resultsetHashtable = getResultsetHashtable(resultsetNum);
		if (resultsetHashtable == null) return null;
		return resultsetHashtable.elements();
	}
    
	public void resetResultsetColumns()
	{
		resultsetColumns = new Hashtable<Integer, Hashtable<String, ColumnInfo>>();
	}

	public void addSPInfo(DatabaseMetaData dmd, String schema)
	throws SQLException, JDXException
	{
		JXUtilities.debugMessage(1, debugLevel, "\nAdding SPInfo for " + name);

		// The name is converted to the case the database stores identifiers in, so the metadata
		// lookup matches. Locale.US keeps the mapping independent of the default locale.
		// Mixed-case stores leave the name as given.
		if (!dmd.storesMixedCaseIdentifiers()) {
			if (dmd.storesUpperCaseIdentifiers()) {
				name = name.toUpperCase(Locale.US);
			} else if (dmd.storesLowerCaseIdentifiers()) {
				name = name.toLowerCase(Locale.US);
			}
		}
		String driverName = dmd.getDriverName();
		JXUtilities.debugMessage(1, debugLevel, "JDBC driver name is " + driverName);
		if ((driverName.startsWith("JDBC-ODBC Bridge")) || (dbType == 9) ||
				(dbType == 10)) {
			// Arguments are not wrapped within ( ) for these drivers / RDBMS types
			wrapArgs = false;
		}
        ResultSet spDescRes;
		// Catalog and schema are null here, so a procedure in any schema matches. Only the first
		// row is read. The column lookup below does use the given schema.
		if((spDescRes = dmd.getProcedures(null, null, name)).next()) {
			exists = true; // Stored procedure exists already
			spType = spDescRes.getShort("PROCEDURE_TYPE");
			spDescRes.close();

			// Result set columns get their own 1-based positions, separate from parameter
			// positions.
			int colNum = 0; // Relative column # of a Resultset
			Hashtable<String, ColumnInfo> colHashtable = new Hashtable<String, ColumnInfo>();
			ResultSet rs = dmd.getProcedureColumns(null, schema, name, "%");
			JXUtilities.debugMessage(4, debugLevel, "After getProcedureColumns call for stored procedure " + name);				
			
			while(rs.next()) {
				String colName = (rs.getString("COLUMN_NAME")).trim();
				// JDBC getProcedureColumns columns are 5 COLUMN_TYPE, 6 DATA_TYPE, 7 TYPE_NAME, 8
				// PRECISION, 10 SCALE and 12 NULLABLE.
				int colType = rs.getInt(5);

				ColumnInfo cin = new ColumnInfo(colName, rs.getInt(6), rs.getString(7),
						rs.getInt(8), rs.getInt(10),/*nullable*/(rs.getInt(12) == DatabaseMetaData.columnNullable), 
						0, 0);
				if (debugLevel <= 2) {
					cin.Dump();
					JXUtilities.debugMessage(2, debugLevel, "column type=" + colType);
				}
				
				// For these RDBMS types, NUMERIC or DECIMAL with scale 0 is treated as INTEGER.
				if (((dbType == 9) || (dbType == 10)) && 
					 ((cin.getType() == Types.NUMERIC) || (cin.getType() == Types.DECIMAL)) &&
					 (cin.getScale() == 0)) {
					// Decimal, numeric without scale => integer type
					cin.setType(Types.INTEGER);
				}

				// Explicit declarations take precedence. A metadata return or OUT column is then
				// dropped and takes no position, as is a void return (PostgreSQL reports one for a
				// procedure without OUT parameters).
				if (colType == DatabaseMetaData.procedureColumnReturn && !hasExplicitReturnColumn && !"VOID".equals(cin.getTypeName())) 
					setReturnColumn(cin);
				else if (colType == DatabaseMetaData.procedureColumnIn) {
					paramCount++;
					cin.setPosition(paramCount);
					inAndInoutColumns.addElement(cin);
					inColumns.put(paramCount, cin);
				}
				else if (colType == DatabaseMetaData.procedureColumnInOut) {
					paramCount++;
					cin.setPosition(paramCount);
					inAndInoutColumns.addElement(cin);
					inoutColumns.put(paramCount, cin);
				}
				else if (colType == DatabaseMetaData.procedureColumnOut && !hasExplicitOutColumns)
					addOutColumn(cin); // paramCount incremented by addOutColumn()

				// All result columns go into result set 1, keyed by name. A repeated name replaces
				// the earlier column.
				if (colType == DatabaseMetaData.procedureColumnResult) { // resultsets!
					colNum++;
					cin.setPosition(colNum);
					colHashtable.put(colName, cin);
				}
			}
			rs.close();
			// Nothing is stored when there are no result columns, so setupColumns fails if a
			// result set class is registered.
			if (colNum > 0)	setResultsetColumns(1, colHashtable);
		}
		else {
			spDescRes.close();
			throw new JDXException("Stored procedure " + name + " not found");
		}
	}

	// Builds the call statement and verifies the resultset classes against their columns
	public void setupColumns()
	throws JDXException
	{
		// With a return column and paramCount 3, the string is "{?=call P(?,?)}". With no
		// parameters and wrapArgs false, it is "{call P}".
		statement = "{"; //SP string: {[?=]call name[(?,..?)]}
		int paramNum = paramCount;
		if(returnColumn != null) {
			statement += "?=";
			paramNum--;
		}
		
		statement += "call " + getName();
		// When wrapArgs is true, empty parentheses are written even if there are no parameters.
		if(paramNum > 0 || wrapArgs) statement += "(";
		for(int i = 0; i < paramNum; i++) {
			if(i > 0) statement += ",";
			statement += "?";
		}
		if(paramNum > 0 || wrapArgs) statement += ")";
		statement += "}";
		// Every index from 1 to the count must have both a class and a column table, or a
		// JDXException is thrown.
		int resultsetCount = getResultsetCount();
		ClassInfo resultsetClass;
		Hashtable<String, ColumnInfo> resultsetHashtable;
		for(int i = 1; i <= resultsetCount; i++) {
			if((resultsetClass = getResultsetClass(i)) == null) {
				throw new JDXException("For the stored procedure " + getName() +
				" no class for result set " + i + " found");
			}
			if((resultsetHashtable = getResultsetHashtable(i)) == null) {
				throw new JDXException("For the stored procedure " + getName() +
				", no stored procedure columns found corresponding to the class " +
				resultsetClass.getName());
			}
			try {
				matchAttribsWithColumns(resultsetClass, resultsetHashtable);
			} catch(JDXException ex) {
				throw new JDXException("For the stored procedure " + getName() + ", " + ex.getMessage());
			}
		}
	}

	public static void matchAttribsWithColumns(ClassInfo classInfo, Hashtable<String, ColumnInfo> colHashtable)
	throws JDXException {

		ColumnInfo cin;
		AttribInfo attribInfo;
		Enumeration attribsEnum = classInfo.getAttribs();
		while(attribsEnum.hasMoreElements()) {
			attribInfo = (AttribInfo) attribsEnum.nextElement();
			// Only primitive attributes need a column. The lookup uses the attribute's column name
			// exactly as stored, so case must match.
			if(attribInfo.isPrimitive()) {
				if ((cin = (ColumnInfo) colHashtable.get(attribInfo.getColumnName())) == null) {
					throw new JDXException("No column " + attribInfo.getColumnName() + " found for the attribute " + 
							classInfo.getName() + ":" + attribInfo.getName());
				}
				// Replaces the attribute's ColumnInfo with the procedure's column.
				attribInfo.setColumnInfo(cin);
			}
		}
	}

	public void Dump()
	{
		JXUtilities.log("Stored Procedure Name=" + name);
		JXUtilities.log("Stored Procedure Statemente=" + statement);
		JXUtilities.log("IN parameters=" + inColumns.size());
		Enumeration<ColumnInfo> inEnum = getInColumns();
		while(inEnum.hasMoreElements())
			((ColumnInfo)inEnum.nextElement()).Dump();
		JXUtilities.log("INOUT parameters=" + inoutColumns.size());
		inEnum = getInoutColumns();
		while(inEnum.hasMoreElements())
			((ColumnInfo)inEnum.nextElement()).Dump();
		JXUtilities.log("OUT parameters=" + outColumns.size());
		inEnum = getOutColumns(); // includes the returnColumn column
		while(inEnum.hasMoreElements())
			((ColumnInfo)inEnum.nextElement()).Dump();
		@SuppressWarnings("rawtypes")
		Enumeration resultsetEnum;
		int resultsetCount = getResultsetCount();
		for(int i = 1; i <= resultsetCount; i++) {
			JXUtilities.log("Columns for Resultset =" + i);
			if((resultsetEnum = getResultsetColumns(i)) != null) {
				while(resultsetEnum.hasMoreElements())
					((ColumnInfo)resultsetEnum.nextElement()).Dump();
			}
		}
	}
}
