/*
 * Holds the column metadata of one database table, keyed by column name, filled either from JDBC
 * DatabaseMetaData or through addColumnInfo. Virtual tables are never read from the database, and
 * getColumnInfo tolerates case differences between the requested and the stored names.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public
class TableInfo
{
	String				tableName;
	Hashtable<String,ColumnInfo>
						columns;
	ClassInfo			classInfo;
	int					dbType;
	boolean				virtual;
	int					debugLevel			= 5;


	public
    TableInfo(String tn, DatabaseInfo di)
    {
		tableName	= tn;
		columns		= new Hashtable<String,ColumnInfo>();
		classInfo	= null;
		dbType		= di.getDBType();
		virtual		= false;
		debugLevel	= di.getDebugLevel();
	}

	public String
	getName()
	{
		return tableName;
	}

	public Enumeration<ColumnInfo>
	getColumns()
	{
		return columns.elements();
	}

	public int
	getColumnCount()
	{
		return columns.size();
	}

	public void
	resetColumns()
	{
		columns = new Hashtable<String,ColumnInfo>();
	}

	public void
	setClassInfo(ClassInfo ci)
	{
		// Only the first ClassInfo is kept; later calls are ignored.
		if (classInfo == null) {
			classInfo = ci;
		}
	}

	public ClassInfo
	getClassInfo()
	{
		return classInfo;
	}

	public void
	setVirtual(boolean v)
	{
		virtual = v;
	}

	public boolean
	isVirtual()
	{
		return virtual;
	}

	public void
	addTableInfo(DatabaseMetaData dmd, String schema)
	throws SQLException
	{
		if (virtual) {
			return;
		}

		JXUtilities.debugMessage(1, debugLevel, "\nAdding TableInfo for " + tableName);

		// Unless the database keeps mixed case or the name starts with a double quote, the stored
		// table name is rewritten to the case the database uses, so getName returns the adjusted
		// name afterwards.
		if (!dmd.storesMixedCaseIdentifiers() && tableName.charAt(0) != '\"') {
			if (dmd.storesUpperCaseIdentifiers()) {
				tableName = tableName.toUpperCase();

			} else if (dmd.storesLowerCaseIdentifiers()) {
				tableName = tableName.toLowerCase();
			}
		}

		ResultSet rs = dmd.getColumns(null, schema, tableName, "%");
		try {
		JXUtilities.debugMessage(0, debugLevel, "After getColumns call for table " + tableName);

		ColumnInfo columnInfo;
		String columnName;

		while(rs.next()) {
			columnName = rs.getString(4).trim();

			// Indices follow the JDBC getColumns result layout: 4 column name, 5 SQL type, 6 type
			// name, 7 column size, 9 decimal digits, 11 nullability, 17 ordinal position.
			columnInfo = new ColumnInfo(columnName, rs.getShort(5), rs.getString(6), rs.getInt(7),
										rs.getInt(9), (rs.getInt(11) == DatabaseMetaData.columnNullable), 0, rs.getInt(17));

			if ((dbType == 9) || (dbType == 10)) {
				if (((columnInfo.getType() == Types.DECIMAL) || (columnInfo.getType() == Types.NUMERIC)) &&
					(columnInfo.getScale() == 0)) {
					// Integer columns reported as DECIMAL or NUMERIC of scale 0
					// are treated as INTEGER.
					columnInfo.setType(Types.INTEGER);
				}
			}
			// A repeated column name replaces the earlier entry.
			columns.put(columnName, columnInfo);
		}

		} finally {
			rs.close();
		}
	}

	public void
	addColumnInfo(ColumnInfo ci)
	{
		columns.put(ci.getName(), ci);
	}

	public ColumnInfo
	getColumnInfo(String columnName)
	{
		// Tries the exact name, then upper case, then lower case, using Locale.US so the outcome
		// does not depend on the default locale; "Amount" finds a key stored as "AMOUNT" or
		// "amount".
		ColumnInfo ci = columns.get(columnName);

		if (ci == null) {
			ci = columns.get(columnName.toUpperCase(Locale.US));
		}

		if (ci == null) {
			ci = columns.get(columnName.toLowerCase(Locale.US));
		}
		return ci;
	}

	public void
	Dump()
	{
		JXUtilities.log("Table Name=" + tableName);

		Enumeration<ColumnInfo> enm = columns.elements();
		ColumnInfo columnInfo;

		while (enm.hasMoreElements()) {
			columnInfo = enm.nextElement();
			columnInfo.Dump();
		}
	}
}
