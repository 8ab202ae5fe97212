package com.zaltavo.jdx;

import java.sql.SQLException;

/**
 * A JDXException caused by the database: it keeps the SQLException (and the SQL, when known) that
 * the JDBC driver reported.
 */
public class JDXSQLException extends JDXException {
	private SQLException sqlException = null;

	public JDXSQLException(String message) {
		super(message);
	}

	/**
	 * The message is the driver's message, followed by the SQL when sql is not null.
	 */
	public JDXSQLException(SQLException sqlException, String sql) {
		super(sqlException.getMessage() + ((sql == null) ? "" : " (SQL: " + sql + ")"));
		this.sqlException = sqlException;
		initCause(sqlException);
	}

	public SQLException getSQLException() {
		return sqlException;
	}
}
