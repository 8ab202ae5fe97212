package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/*
 * This class executes general SQL queries and updates on a connection and
 * collects the rows of query results into lists.
 */

public class JDXSql {
	ConnectionContext context;
	Connection connection;
	DatabaseInfo dbInfo; // Meta-info

	long rowLimit = -1;
	int rowCount = 0;

	int debugLevel;

	public JDXSql(ConnectionContext context, int debugLevel) {
		this.context = context;
		this.connection = context.connection;
		this.dbInfo = context.databaseInfo;
		this.debugLevel = debugLevel;
	}

	/**
	 * Execute a general SQL query
	 * 
	 * @param sql_statement
	 *            A general SQL statement that returns an open ResultSet.
	 * 
	 * @param rowLimit
	 *            Limit on the number of rows processed.
	 * 
	 * @param flags
	 *            Qualifying flags
	 * 
	 * @return A List of the rows read from the result sets.
	 */
	public List executeQuery(String sql_statement, long rowLimit, long flags) throws SQLException {
		Statement sql_stat = connection.createStatement();
		try {

		List columnsValues = null;

		if (debugLevel <= 3) {
			JXUtilities.debugMessage(3, debugLevel, "Current threadId=" + Thread.currentThread().getName() + ": ConnectionId=" + context.connectionId
					+ ": Executing: " + sql_statement);
		}

		ResultSet result_set = sql_stat.executeQuery(sql_statement);

		this.rowLimit = rowLimit;
		this.rowCount = 0;
		boolean done = false;
		while (!done) {
			List values = readRows(result_set, flags);
			if (columnsValues == null) {
				columnsValues = values;
			} else {
				// Append values list to columnsValues.
				columnsValues = appendList(columnsValues, values);
			}
			if ((this.rowLimit == -1) || (rowCount < this.rowLimit)) {
				if (sql_stat.getMoreResults()) {
					result_set = sql_stat.getResultSet();
				} else {
					done = true;
				}
			} else {
				done = true;
			}
		}

		return columnsValues;
		} finally {
			sql_stat.close();
		}
	}

	/**
	 * Execute a general SQL update
	 * 
	 * @param sql_statement
	 *            A general SQL statement for update
	 * 
	 * @param flags
	 *            Qualifying flags
	 * 
	 * @return # of rows affected.
	 */
	public long executeUpdate(String sql_statement, long flags) throws SQLException {
		Statement sql_stat = connection.createStatement();

		if (debugLevel <= 3) {
			JXUtilities.debugMessage(3, debugLevel, "Current threadId=" + Thread.currentThread().getName() + ": ConnectionId=" + context.connectionId
					+ ": Executing: " + sql_statement);
		}
		long rows;
		try {
			rows = sql_stat.executeUpdate(sql_statement);
		} finally {
			sql_stat.close();
		}

		return rows;
	}


	/*
	 * Read the result set and store the row values in a List. If flag 0x2000
	 * is set, the column names are added once as the first entry and the rows
	 * hold values only; otherwise each row holds name/value pairs.
	 */
	private List readRows(ResultSet result_set, long flags) throws SQLException {
		List columnsValues = new ArrayList();
		ResultSetMetaData resSetMetaData = result_set.getMetaData();

		boolean done = false;
		boolean include_columnNames = true;

		if ((flags & 0x2000L) != 0) {
			columnsValues.add(getResultSetColumnNames(resSetMetaData)); // Column names as the first entry
			include_columnNames = false; // So dont include column names in the per row List.
		}

		while (!done) {
			if (!result_set.next()) {
				done = true;
			} else if ((rowLimit == -1) || (rowCount < rowLimit)) {
				// Row limit check
				columnsValues.add(getColumnsValues(result_set, resSetMetaData, include_columnNames));
				rowCount++;
			} else {
				done = true; // limit reached
			}
		}

		return columnsValues;
	}

	/*
	 * Append values list to columnsValues.
	 */
	private static List appendList(List columnsValues, List values) {
		for (int i = 0; i < values.size(); i++) {
			columnsValues.add(values.get(i));
		}
		return columnsValues;
	}
	
	/**
	 * 
	 * Retrieve the attribute names of a result set.
	 * 
	 * @param result_set_metadata
	 *            The result set meta data.
	 */
	public static List getResultSetColumnNames(ResultSetMetaData result_set_metadata) throws SQLException {
		List columnNames = new ArrayList();

		int result_column_count = result_set_metadata.getColumnCount();

		for (int i = 1; i <= result_column_count; i++) {
			columnNames.add(result_set_metadata.getColumnName(i));
		}
		return columnNames;
	}

		
	/*
	 * Retrieve the column values of the remaining rows of the result set, up
	 * to rowLimit rows (-1 means no limit).
	 */
	public static List getResultSetValues(ResultSet result_set, ResultSetMetaData resSetMetaData, long rowLimit, boolean include_columnNames) throws SQLException {
		List columnsValues = new ArrayList();

		boolean done = false;
		long rowCount = 0; // Count of rows processed

		while (!done) {
			if (!result_set.next()) {
				done = true;
			} else if ((rowLimit == -1) || (rowCount < rowLimit)) {
				// Row limit check
				columnsValues.add(getColumnsValues(result_set, resSetMetaData, include_columnNames));
				rowCount++;
			} else {
				done = true; // limit reached
			}
		}

		return columnsValues;
	}
		
	/*
	 * Returns column values assuming the result set cursor is positioned at a specific row
	 * 
	 * @param result_set
	 *            The result set
	 * 
	 * @param include_columnNames
	 *            if true, include the column names in the returned list
	 * 
	 * @returns The column values from a ResultSet row.
	 */
	public static List getColumnsValues(ResultSet result_set, ResultSetMetaData resSetMetaData, boolean include_columnNames) throws SQLException {
		List values = new ArrayList();

		// column type detection and mapping done by the JDBC driver
		// in getObject()

		int columnCount = resSetMetaData.getColumnCount();
		for (int j = 1; j <= columnCount; j++) {
			// First add column name if requested
			if (include_columnNames) {
				values.add(resSetMetaData.getColumnName(j));
			}
			// Then add column value
			values.add(result_set.getObject(j));
		}
		return values;
	}
}
