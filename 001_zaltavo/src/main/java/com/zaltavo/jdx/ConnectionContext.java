/*
 * Wraps one JDBC Connection with the credentials it was opened with, per-connection caches of
 * prepared statements keyed by query string, string session properties and a tracked transaction
 * state. The constructor reads isolation defaults from the database metadata and then calls
 * setOpen(true), which rolls back any marked transaction, turns autocommit off and restores the
 * default isolation. beginTransaction only sets flags. commitTransaction and rollbackTransaction
 * reach the driver unless the transaction is read-only or the database is set to ignore
 * transaction calls. close2 runs finalize, which closes the cached statements and then the
 * connection.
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

class ConnectionContext {

	/**
	 * Shared by every instance and changed only inside nextId, under the class lock.
	 */
	static long idCounter = 0;	// for generating unique ids for Connection Contexts.
	
	/**
	 * Increments the shared counter under the ConnectionContext.class monitor, so two contexts
	 * built at the same time get distinct ids; the first id handed out is 1.
	 */
	private long nextId() {
		synchronized (ConnectionContext.class) {
			idCounter++;
			return idCounter;
		}
	}
	
	DatabaseInfo databaseInfo;
	/**
	 * Replaced in the constructor by the value from DatabaseInfo; setAutoCommit compares it
	 * against 1 and 16.
	 */
	int dbType = 100;

	Connection connection;
	String user;
	String password;
	boolean open; // whether underlying connection is open or closed.

	// A named query is stored as a precompiled JDBC prepared statement
	//
	Hashtable namedQueries;
	/**
	 * Like namedQueries, each of these maps goes from the query string given to its put method to
	 * the cached PreparedStatement; finalize closes and clears all five.
	 */
	Hashtable selectQueries;
	Hashtable insertQueries;
	Hashtable updateQueries;
	Hashtable deleteQueries;
	Hashtable sessionProperties;

	/**
	 * True from a successful beginTransaction until the next commitTransaction or
	 * rollbackTransaction.
	 */
	boolean inTransaction;
	int defaultIsolation;
	int isolation;
	boolean autoCommit;
	boolean readOnly;
	/**
	 * When true, commit, rollback, setAutoCommit and setIsolation leave the driver untouched, and
	 * both isolation fields hold TRANSACTION_NONE.
	 */
	boolean ignoreTxCalls;
	/**
	 * Query run by isConnectionValid; when null, every validity check succeeds.
	 */
	String checkConnectionQuery;
	long id;	// Unique identifier for a Connection context

	int debugLevel = 5;	// Default debug level

	public ConnectionContext(DatabaseInfo dbInfo, Connection connection,
			Properties sessionProps) throws SQLException {
		// Credentials come from the "user" and "password" keys and are null if absent;
		// matchesCredentials later calls equals on them.
		String user = sessionProps.getProperty("user");
		String password = sessionProps
				.getProperty("password");
		JDXUtil.check_lic_expired();
		this.databaseInfo = dbInfo;
		this.dbType = this.databaseInfo.getDBType();
		this.connection = connection;
		this.user = user;
		this.password = password;
		this.namedQueries = new Hashtable();
		this.selectQueries = new Hashtable();
		this.insertQueries = new Hashtable();
		this.updateQueries = new Hashtable();
		this.deleteQueries = new Hashtable();
		this.sessionProperties = new Hashtable();
		this.inTransaction = false;

		// Retrieve metadata for default settings related to transactions
		// and isolation.
		//
		DatabaseMetaData dbmtd;

		dbmtd = connection.getMetaData();

		// Serializable is the fallback kept if the metadata calls below fail; setOpen(true) later
		// applies defaultIsolation to the connection.
		this.defaultIsolation = Connection.TRANSACTION_SERIALIZABLE; // default
		// setting
		this.isolation = Connection.TRANSACTION_SERIALIZABLE;

		if (this.databaseInfo.ignoreTxCalls()) {
			this.ignoreTxCalls = true;
			this.defaultIsolation = Connection.TRANSACTION_NONE;
			this.isolation = Connection.TRANSACTION_NONE;
		} else {

			this.ignoreTxCalls = false;

			try {

				// defaultIsolation comes from the metadata and isolation from the connection's
				// current setting; when they differ, setIsolation(defaultIsolation) in setOpen
				// makes a real driver call. Any exception here is swallowed and leaves the
				// Serializable values.
				this.defaultIsolation = dbmtd.getDefaultTransactionIsolation();
				this.isolation = connection.getTransactionIsolation();
			} catch (Exception e) {
				// if not able to get transaction isolation then keep
				// the default settings
			}
		}
		// Set to true to match a fresh connection before setOpen(true) calls setAutoCommit(false);
		// for dbType 1 or 16, or with ignoreTxCalls, that call returns early, so the field stays
		// true.
		this.autoCommit = true;
		this.readOnly = false;
		this.debugLevel = this.databaseInfo.getDebugLevel();
		// Must come after dbType, ignoreTxCalls and both isolation fields are set, because setOpen
		// reads them; inTransaction is still false, so no rollback happens here.
		this.setOpen(true);
		this.checkConnectionQuery = this.databaseInfo.getJDXCheckConnectionValidString();
		// Each context takes the next value of the shared counter, e.g. the third context built in
		// the JVM gets id 3.
		this.id = this.nextId();
	}

	/**
	 * Counts connections actually closed by finalize across all contexts; it is used only in the
	 * debug message.
	 */
	private static int closedCount = 0;
	
	/**
	 * Closes the cached statements map by map (named, select, insert, update, delete), then
	 * restores autocommit to true and closes the connection if it is still open. Nulling
	 * connection at the end makes a second call return at the null check. An SQLException stops
	 * the sequence where it happens, is printed, and leaves connection non-null.
	 */
	protected void finalize() {
		JXUtilities.debugMessage(0, debugLevel, "In finalize() of ConnectionContext !");

		if (connection == null) return;	// already closed.
		
		try {
			Enumeration elements = namedQueries.elements();
			while (elements.hasMoreElements()) {
				JXUtilities.debugMessage(0, debugLevel, "In closePreparedStatements() for named queries!");
				PreparedStatement ps = (PreparedStatement) elements.nextElement();
				ps.close();
			}
			namedQueries.clear();
			
			elements = selectQueries.elements();
			while (elements.hasMoreElements()) {
				JXUtilities.debugMessage(0, debugLevel, "In closePreparedStatements() for Selects!");
				PreparedStatement ps = (PreparedStatement) elements
						.nextElement();
				ps.close();
			}
			selectQueries.clear();

			elements = insertQueries.elements();
			while (elements.hasMoreElements()) {
				JXUtilities.debugMessage(0, debugLevel, "In closePreparedStatements() for Inserts!");
				PreparedStatement ps = (PreparedStatement) elements
						.nextElement();
				ps.close();
			}
			insertQueries.clear();

			elements = updateQueries.elements();
			while (elements.hasMoreElements()) {
				JXUtilities.debugMessage(0, debugLevel, "In closePreparedStatements() for Updates!");
				PreparedStatement ps = (PreparedStatement) elements
						.nextElement();
				ps.close();
			}
			updateQueries.clear();

			elements = deleteQueries.elements();
			while (elements.hasMoreElements()) {
				JXUtilities.debugMessage(0, debugLevel, "In closePreparedStatements() for Deletes!");
				PreparedStatement ps = (PreparedStatement) elements
						.nextElement();
				ps.close();
			}
			deleteQueries.clear();

			// The close counter only advances when the driver reports the connection still open.
			if (!connection.isClosed()) {
				/*
				 * set autocommit to its initial setting before closing
				 * the connection
				 */
				connection.setAutoCommit(true);
				connection.close();
				closedCount++;
				JXUtilities.debugMessage(2, debugLevel, "Total connections closed so far = " + closedCount);
			}
			connection = null; // cleanup
		} catch (SQLException sex) {
			JDXUtil.printSQLException(sex);
			sex.printStackTrace();
		}
	}

	// Closes the cached prepared statements and the underlying connection.
	//
	public final void close2() {
		// Calls finalize directly, so closing happens at once; a later run by the garbage
		// collector finds connection null and returns.
		this.finalize();
	}

	public final boolean isOpen() {
		return open;
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		return password;
	}

	/**
	 * The stored user and password must be non-null, since equals is called on them; a null
	 * argument simply gives false.
	 */
	public final boolean matchesCredentials(String user, String password) {
		if (this.user.equals(user) && this.password.equals(password))
			return true;

		return false;
	}

	/**
	 * The flag is set first. A marked transaction is rolled back whether the context is being
	 * opened or closed, but autocommit, isolation, warnings and readOnly are reset only when
	 * opening.
	 */
	public final void setOpen(boolean open) throws SQLException {
		this.open = open;

		// in case sessions were left in an unsafe state for reuse:
		// Rollback any uncommited I/O operations in progress, turn off
		// autocommit, set isolation to its initial setting and clear
		// warnings so that the connection is clean of any crud from
		// its previous use.
		//
		if (inTransaction) { // rollback the transaction
			rollbackTransaction();
		}
		
		if (this.open) {
			setAutoCommit(false);
			setIsolation(defaultIsolation);
			connection.clearWarnings();
			readOnly = false;
		}
	}
	
	public final boolean isConnectionValid()
	{
		// With no check query configured, the connection is reported valid without touching the
		// driver.
		if (checkConnectionQuery == null)
			return true;	//assume things to be valid
	
		else try
		{
			
			// The result is discarded; any SQLException from creating, executing or closing the
			// statement makes the check return false.
			Statement stmt = connection.createStatement();
			try {
				stmt.executeQuery(checkConnectionQuery);
			} finally {
				stmt.close();
			}
			return true;
		}
		catch (SQLException he)
		{
			return false;
		}
	}
	
	public final boolean isInTransaction() {
		return inTransaction;
	}

	/**
	 * Records state only, with no driver call; when a transaction is already marked, it returns
	 * false and leaves readOnly unchanged.
	 */
	public final boolean beginTransaction(boolean readOnly) {
		if (inTransaction) {
			return false;
		}
		inTransaction = true;
		this.readOnly = readOnly;
		return true;
	}

	/**
	 * The flag is cleared before the driver call, so if commit throws, the context is no longer
	 * marked in a transaction. Read-only transactions skip the commit. Returns false when none was
	 * marked.
	 */
	public final boolean commitTransaction() throws SQLException {
		if (inTransaction) {
			inTransaction = false;
			if (!readOnly && !ignoreTxCalls) {
				connection.commit();
			}
			return true;
		}

		return false;
	}

	/**
	 * Same order as commitTransaction: clear the flag, then roll back only for a writable
	 * transaction with transaction calls honoured.
	 */
	public final boolean rollbackTransaction() throws SQLException {
		if (inTransaction) {
			inTransaction = false;
			if (!readOnly && !ignoreTxCalls) {
				connection.rollback();
			}
			return true;
		}

		return false;
	}

	/**
	 * For dbType 1 or 16, or with ignoreTxCalls, returns without touching the driver or the
	 * autoCommit field, so isAutoCommit keeps reporting the last value applied.
	 */
	public final void setAutoCommit(boolean autoCommit) throws SQLException {
		if (dbType == 1)
			return;
		if (dbType == 16)
			return;

		if (ignoreTxCalls)
			return;

		connection.setAutoCommit(autoCommit);
		this.autoCommit = autoCommit;
	}

	public final boolean isAutoCommit() {
		return autoCommit;
	}

	public final void setIsolation(int isolation) throws SQLException {
		if (ignoreTxCalls)
			return;

		// The driver is called only when the value changes; calling
		// setIsolation(TRANSACTION_READ_COMMITTED) twice makes one driver call.
		if (this.isolation != isolation) {
			connection.setTransactionIsolation(isolation);
			this.isolation = isolation;
		}
	}

	public final int getIsolation() {
		return isolation;
	}

	public final DatabaseInfo getDatabaseInfo() {
		return databaseInfo;
	}

	public final Connection getConnection() {
		return connection;
	}

	public final void putNamedQuery(String namedQuery, PreparedStatement stmt) {
		namedQueries.put(namedQuery, stmt);
	}

	public final PreparedStatement getNamedQuery(String namedQuery) {
		return (PreparedStatement) namedQueries.get(namedQuery);
	}

	public final void putSelectQuery(String selectQuery, PreparedStatement stmt) {
		selectQueries.put(selectQuery, stmt);
	}

	public final PreparedStatement getSelectQuery(String selectQuery) {
		return (PreparedStatement) selectQueries.get(selectQuery);
	}

	public final void putInsertQuery(String insertQuery, PreparedStatement stmt) {
		insertQueries.put(insertQuery, stmt);
	}

	public final PreparedStatement getInsertQuery(String insertQuery) {
		return (PreparedStatement) insertQueries.get(insertQuery);
	}

	public final void putUpdateQuery(String updateQuery, PreparedStatement stmt) {
		updateQueries.put(updateQuery, stmt);
	}

	public final PreparedStatement getUpdateQuery(String updateQuery) {
		return (PreparedStatement) updateQueries.get(updateQuery);
	}

	public final void putDeleteQuery(String deleteQuery, PreparedStatement stmt) {
		deleteQueries.put(deleteQuery, stmt);
	}

	public final PreparedStatement getDeleteQuery(String deleteQuery) {
		return (PreparedStatement) deleteQueries.get(deleteQuery);
	}

	public final void putSessionProperty(String propertyName, String propertyValue) {
		// A null name or value is dropped without error, since a Hashtable accepts neither.
		if (propertyName == null || propertyValue == null)
			return;
		sessionProperties.put(propertyName, propertyValue);
	}

	public final String getSessionProperty(String propertyName) {
		return (String) sessionProperties.get(propertyName);
	}

	public final void removeSessionProperty(String propertyName) {
		sessionProperties.remove(propertyName);
	}
	public final long getId() { return this.id; }

}
