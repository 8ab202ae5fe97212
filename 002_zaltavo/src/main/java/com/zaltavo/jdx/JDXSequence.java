package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;

/**
 * JDXSequence class is responsible for sequence number allocation using the
 * jdxSequence metadata table.
 */

public class JDXSequence {

	ConnectionContext context;
	Connection connection;

	int debugLevel;

	// cache of the configured maxIncrement per sequence name
	private static Hashtable maxIncrementCache = new Hashtable();

	/**
	 * Creates a new JDXSequence object which is used with the specified
	 * ConnectionContext context.
	 * 
	 * @param debugLevel
	 *            controls the level of debugging messages produced by this
	 *            object. See <code>JXUtilities.debugMessage</code>.
	 */

	public JDXSequence(ConnectionContext context, int debugLevel) {

		this.context = context;
		this.connection = context.connection;
		this.debugLevel = debugLevel;

	}

	// ===============================================================
	// For getting the next sequence number.
	// to get the next lot of numbers for the given sequence
	public long getNextSequence(String seqName, long increment)
			throws Exception, SQLException {

		int errorOccurred = 0;
		long nextVal;
		Statement selectQueryStatement = null;
		String metadata_table_name = "jdxSequence";

		if (seqName == null) {
			throw new Exception("Sequence name cannot be null");
		}

		// Valid increments run from 1 to the sequence's maxIncrement, which is checked after the
		// lookup below.
		if (increment < 1) {
			throw new Exception("Invalid increment value " + increment
					+ " for sequence " + seqName);
		}

		// sequence name as an SQL string literal body
		String quotedSeqName = seqName.replace("'", "''");

		long maxIncrement = 0;

		// Commit or rollback in the finally block happens only when beginTransaction returned
		// true.
		context.applyAutoCommit(false);
		boolean wasActive = context.beginTransaction(false);

		selectQueryStatement = connection.createStatement();
		try {

			String sqlStmt;

			{
				// Check in cache hash table to get max increments
				Long seqMaxInc = (Long) maxIncrementCache.get(seqName);
				// The cache is static and keyed by name only. Each maxIncrement is therefore read
				// once per JVM, and later changes to the table are not seen.
				if (seqMaxInc != null) {
					maxIncrement = seqMaxInc.longValue();
				} else { // Cache only the maxIncrements.
					sqlStmt = "SELECT maxIncrement FROM "
							+ metadata_table_name;
					sqlStmt += " WHERE seqName = '" + quotedSeqName + "'";
					boolean foundFile = false;

					ResultSet results = selectQueryStatement
							.executeQuery(sqlStmt);

					if (results.next()) {
						maxIncrement = results.getLong(1);
						foundFile = true;
					}
					results.close();

					// Let's try for the case when the table name etc is in
					// capitals
					if (!foundFile) {
						sqlStmt = "SELECT MAXINCREMENT FROM "
								+ metadata_table_name.toUpperCase(Locale.US);

						sqlStmt += " WHERE SEQNAME = '"
								+ quotedSeqName + "'";

						results = selectQueryStatement.executeQuery(sqlStmt);

						if (results.next()) {
							maxIncrement = results.getLong(1);
							foundFile = true;
						}
						results.close();

					}

					if (!foundFile) {
						throw new Exception(
								"Undefined sequence "
										+ seqName
										+ ". Make sure that this sequence is defined in the mapping file and 'JDXSchema -metaInit' operation has been done.");
					}
					maxIncrementCache.put(seqName, Long.valueOf(maxIncrement));
				}
			}

			// Check for configured max increments.
			if (increment > maxIncrement) {
				throw new Exception("Invalid increment value " + increment
						+ "; exceeds configured maximum value " + maxIncrement
						+ " for sequence " + seqName);
			}
			// Advance nextValue by the increment
			sqlStmt = "UPDATE " + metadata_table_name + " SET nextValue = nextValue + "
					+ increment + " WHERE seqName = '" + quotedSeqName + "'";
			
			if (debugLevel <= 3) {
				JXUtilities.debugMessage(3, debugLevel,
						"Current threadId=" + Thread.currentThread().getName()
							 + ": ConnectionId=" + context.connectionId
							 + ": Executing: " + sqlStmt);					
			}
			
			// Updating before reading means the value read back already includes this caller's
			// increment, and the change stays within the same transaction until commit.
			selectQueryStatement.executeUpdate(sqlStmt);

			sqlStmt = "SELECT nextValue FROM " + metadata_table_name;
			sqlStmt += " WHERE seqName = '" + quotedSeqName + "'";
			
			if (debugLevel <= 3) {
				JXUtilities.debugMessage(3, debugLevel,
						"Current threadId=" + Thread.currentThread().getName()
							 + ": ConnectionId=" + context.connectionId						
							 + ": Executing: " + sqlStmt);					
			}			
			
			ResultSet results = selectQueryStatement.executeQuery(sqlStmt);
			results.next(); // one row expected
			nextVal = results.getLong(1);
			results.close();

		} catch (SQLException e) {
			errorOccurred = 1;
			JXUtilities.debugMessage(2, debugLevel,
					"JDXSequence->exception");
			throw e;
		} catch (Exception e) {
			errorOccurred = 1;
			JXUtilities.debugMessage(2, debugLevel,
					"JDXSequence->exception");
			// Other failures, including an undefined sequence or an oversized increment, are
			// rethrown as JDXException carrying only the message. The transaction is rolled back
			// when wasActive.
			throw new JDXException(e.getMessage());
		} finally {
			try {
				selectQueryStatement.close();
				if (errorOccurred != 0 && wasActive ) {
					context.rollback();
				} else {
					if (wasActive) {
						context.commit();
					}
				}
			} catch (SQLException ex) {
				// An SQLException from close, commit or rollback replaces whatever the try block
				// threw.
				throw new JDXSQLException(ex.getMessage());
			}
		}
		
		if (debugLevel == 0) {
			JXUtilities.debugMessage(0, debugLevel,
					"Returning sequence number " + (nextVal - increment) +
					 " for increment " + increment);					
		}
		// The caller owns the block of increment values ending just below nextVal. For example,
		// with nextValue 1 and increment 50, the update makes it 51 and 1 is returned, covering
		// 1..50.
		return (nextVal - increment);
	}
	// =====================================================

}
