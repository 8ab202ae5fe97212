/*
 * Wraps one JDBC connection together with caches of prepared statements, a map of cursor names and
 * a small transaction state. The constructor reads the isolation levels from the driver, then
 * calls setAvailable(true), which rolls back any open transaction, requests autocommit off and
 * restores the default isolation. Callers bracket work with beginTransaction and commit or
 * rollback, which reach the driver only when neither nonTransactional nor ignoreTxCalls is set.
 * close2 runs finalize, which closes every cached statement and then the connection.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Stores a single connection and its associated information.
 */
class ConnectionContext {
	/**
	 * Shared by all instances and read and incremented only inside nextId under the class lock, so
	 * ids are unique within one run; the first id handed out is 1.
	 */
	static long idCounter = 0L;

	/**
	 * The method-level lock is on this instance only; the inner block on the class object is what
	 * orders calls from different instances.
	 */
	private synchronized long nextId() {
		synchronized (ConnectionContext.class) {
			idCounter++;
			return idCounter;
		}
	}

	DatabaseInfo databaseInfo;
	/**
	 * Replaced in the constructor by the value from DatabaseInfo; applyAutoCommit compares it with
	 * 1 and 16.
	 */
	int dbType = 100;
	Connection connection;
	String userName;
	String password;
	boolean available;
	/**
	 * Statement caches keyed by string; finalize closes and clears all six maps.
	 */
	Hashtable<String, PreparedStatement> namedStatements;
	Hashtable<String, PreparedStatement> selectStatements;
	Hashtable<String, PreparedStatement> insertStatements;
	Hashtable<String, PreparedStatement> insertWithGeneratedKeyStatements;
	Hashtable<String, PreparedStatement> updateStatements;
	Hashtable<String, PreparedStatement> deleteStatements;

	Hashtable<String, String> cursorNames; // Cursor names of open queries, looked up by class name.
	boolean inTransaction;

	/**
	 * defaultIsolation is the level that setAvailable(true) restores, and currentIsolation mirrors
	 * the last level sent to the driver so that setIsolation can skip repeated calls.
	 */
	int defaultIsolation;
	int currentIsolation;
	/**
	 * Mirrors the last value passed to setAutoCommit; it stays unchanged whenever applyAutoCommit
	 * returns early.
	 */
	boolean connectionAutoCommit;
	boolean nonTransactional; // When true, commit and rollback are not passed
								// on to the connection.
	boolean ignoreTxCalls; // When true, transaction calls on the connection
							// are skipped.

	String checkConnectionQuery;
	/**
	 * Holds 5 only until the constructor copies the level from DatabaseInfo.
	 */
	int debugLevel = 5;

	/**
	 * Missing "user" or "password" properties leave the fields null. JDXUtil.check_lic_expired
	 * runs before any field is set.
	 */
	public ConnectionContext(DatabaseInfo dbInfo, Connection conn, Properties props) throws SQLException {
		String userName = props.getProperty("user");
		String password = props.getProperty("password");

		JDXUtil.check_lic_expired();

		this.databaseInfo = dbInfo;
		this.dbType = databaseInfo.getDBType();
		this.connection = conn;
		this.userName = userName;
		this.password = password;

		namedStatements = new Hashtable<String, PreparedStatement>();
		selectStatements = new Hashtable<String, PreparedStatement>();
		insertStatements = new Hashtable<String, PreparedStatement>();
		insertWithGeneratedKeyStatements = new Hashtable<String, PreparedStatement>();
		updateStatements = new Hashtable<String, PreparedStatement>();
		deleteStatements = new Hashtable<String, PreparedStatement>();
		cursorNames = new Hashtable<String, String>(); // Used for positioned updates and
														// deletes.

		inTransaction = false;
		DatabaseMetaData metaData = conn.getMetaData();
		defaultIsolation = Connection.TRANSACTION_SERIALIZABLE;
		currentIsolation = Connection.TRANSACTION_SERIALIZABLE;

		// With ignoreTxCalls both levels become TRANSACTION_NONE, and setIsolation later returns
		// before touching the driver.
		if (dbInfo.ignoreTxCalls()) {
			ignoreTxCalls = true;
			defaultIsolation = Connection.TRANSACTION_NONE;
			currentIsolation = Connection.TRANSACTION_NONE;
		} else {
			ignoreTxCalls = false;
			try {
				defaultIsolation = metaData.getDefaultTransactionIsolation();
				// If the default level is read but this call throws, defaultIsolation holds the
				// driver value while currentIsolation stays SERIALIZABLE, so setAvailable will
				// push the default to the driver.
				currentIsolation = connection.getTransactionIsolation();
			} catch (Exception ex) {
				// defaultIsolation will remain as TRANSACTION_SERIALIZABLE
			}
		}

		// These must be set, with debugLevel and ignoreTxCalls, before setAvailable(true),
		// because the methods it calls read them.
		connectionAutoCommit = true;
		nonTransactional = false;
		debugLevel = dbInfo.getDebugLevel();
		// inTransaction is still false here, so nothing is rolled back; the driver is only called
		// for isolation when currentIsolation differs from defaultIsolation.
		setAvailable(true);

		checkConnectionQuery = dbInfo.getJDXCheckConnectionValidString();
		connectionId = nextId();
	}

	// Identifier taken from a counter when this instance is created.
	long connectionId;

	/**
	 * Static and incremented only in finalize, and only when the connection was still open.
	 */
	static private int closedConnectionCount = 0; // Number of connections closed so far

	/**
	 * Maps are emptied in this order: named, select, insert, insert with generated key, update,
	 * delete. An SQLException from any close is printed and skips the remaining steps, leaving
	 * connection set.
	 */
	@Override
	protected void finalize() { // Close the PreparedStatements opened on
								// this connection, then the connection.
		JXUtilities.debugMessage(0, debugLevel, "In finalize() of ConnectionContext !");

		if (connection != null) {
			try {
				ConnectionContext ctx = this;

				for (Enumeration<PreparedStatement> elements = ctx.namedStatements.elements(); elements
						.hasMoreElements();) {
					JXUtilities.debugMessage(0, ctx.debugLevel,
							"In closePreparedStatements() for named queries!");
					PreparedStatement ps = elements.nextElement();

					ps.close();
				}
				ctx.namedStatements.clear();

				for (Enumeration<PreparedStatement> elements = ctx.selectStatements.elements(); elements
						.hasMoreElements();) {
					JXUtilities.debugMessage(0, ctx.debugLevel,
							"In closePreparedStatements() for Selects!");
					PreparedStatement ps = elements.nextElement();

					ps.close();
				}
				ctx.selectStatements.clear();

				for (Enumeration<PreparedStatement> elements = ctx.insertStatements.elements(); elements
						.hasMoreElements();) {
					JXUtilities.debugMessage(0, ctx.debugLevel,
							"In closePreparedStatements() for Inserts!");
					PreparedStatement ps = elements.nextElement();

					ps.close();
				}
				ctx.insertStatements.clear();

				for (Enumeration<PreparedStatement> elements = ctx.insertWithGeneratedKeyStatements
						.elements(); elements.hasMoreElements();) {
					JXUtilities.debugMessage(0, ctx.debugLevel,
							"In closePreparedStatements() for InsertsWithWithRDBMSGeneratedPKColumn!");
					PreparedStatement ps = elements.nextElement();

					ps.close();
				}
				ctx.insertWithGeneratedKeyStatements.clear();

				for (Enumeration<PreparedStatement> elements = ctx.updateStatements.elements(); elements
						.hasMoreElements();) {
					JXUtilities.debugMessage(0, ctx.debugLevel,
							"In closePreparedStatements() for Updates!");
					PreparedStatement ps = elements.nextElement();

					ps.close();
				}
				ctx.updateStatements.clear();

				for (Enumeration<PreparedStatement> elements = ctx.deleteStatements.elements(); elements
						.hasMoreElements();) {
					JXUtilities.debugMessage(0, ctx.debugLevel,
							"In closePreparedStatements() for Deletes!");
					PreparedStatement ps = elements.nextElement();

					ps.close();
				}
				ctx.deleteStatements.clear();

				if (!connection.isClosed()) {
					connection.close();
					closedConnectionCount++;
					JXUtilities.debugMessage(2, debugLevel,
							"Total connections closed so far = " + closedConnectionCount);
				}
				// Clearing the reference makes any later call, from close2 or from the garbage
				// collector, skip all the work.
				connection = null;
			} catch (SQLException ex) {
				JDXUtil.printSQLException(ex);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Calls finalize directly, so the statements and connection are released without waiting for
	 * garbage collection.
	 */
	public final void close2() { // Closes the statements and the connection.
		finalize();
	}

	/**
	 * The flag is set first. An open transaction is rolled back whether the context is being made
	 * available or not, and this happens before the autocommit and isolation calls, so pending
	 * work is discarded rather than carried across the reset.
	 */
	public final void setAvailable(boolean on) throws SQLException {
		available = on;

		if (inTransaction) {
			rollback(); // Rollback the current transaction.
		}
		if (available) {
			applyAutoCommit(false);
			setIsolation(defaultIsolation);
			connection.clearWarnings();
			nonTransactional = false;
		}
	}

	/**
	 * A null query means the check always passes. Any SQLException from creating, running or
	 * closing the statement gives false; the result set and statement are both closed.
	 */
	public final boolean checkConnection() {
		if (checkConnectionQuery == null) {
			return true;
		}
		try {
			Statement statement = connection.createStatement();
			try {
				statement.executeQuery(checkConnectionQuery).close();
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Makes no driver call and relies on autocommit already being off. A second call during a
	 * transaction returns false and leaves nonTransactional as it was.
	 */
	public final boolean beginTransaction(boolean nonTransactional) {
		if (inTransaction) {
			return false;
		} else {
			inTransaction = true;
			this.nonTransactional = nonTransactional;
			return true;
		}
	}

	/**
	 * inTransaction is cleared before the driver call, so a throwing commit still leaves the
	 * context outside a transaction. nonTransactional is not reset here; setAvailable(true) does
	 * that.
	 */
	public final boolean commit() throws SQLException {
		if (inTransaction) {
			inTransaction = false;
			if (!nonTransactional && !ignoreTxCalls) {
				connection.commit();
			}
			return true;
		} else {
			return false;
		}
	}

	public final boolean rollback() throws SQLException {
		if (inTransaction) {
			inTransaction = false;
			if (!nonTransactional && !ignoreTxCalls) {
				connection.rollback();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For dbType 1 or 16, or when ignoreTxCalls is set, nothing is sent and connectionAutoCommit
	 * keeps its old value.
	 */
	public final void applyAutoCommit(boolean requestedAutoCommitValue) throws SQLException {
		// Update the autocommit status
		if (dbType == 1) {
			return;
		}
		if (dbType == 16) {
			return;
		}
		if (ignoreTxCalls) {
			return;
		}
		connection.setAutoCommit(requestedAutoCommitValue);
		connectionAutoCommit = requestedAutoCommitValue;
	}

	public final void setIsolation(int isolation) throws SQLException {
		if (ignoreTxCalls) {
			return;
		}

		// For example, currentIsolation 2 (READ_COMMITTED) and a request for 8 (SERIALIZABLE) make
		// one driver call; a second request for 8 makes none.
		if (currentIsolation != isolation) {
			connection.setTransactionIsolation(isolation);
			currentIsolation = isolation;
		}
	}

	/**
	 * Returns null when no cursor name is stored for the class.
	 */
	public final String getCursorName(String className) {
		return cursorNames.get(className);
	}
}
