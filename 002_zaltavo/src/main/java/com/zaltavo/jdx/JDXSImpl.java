package com.zaltavo.jdx;

import com.zaltavo.jx.JXServiceTX;
import com.zaltavo.jx.JXSessionUtilities;
import com.zaltavo.jx.JXUtilities;
import com.zaltavo.jx.XID;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Extends UnicastRemoteObject, so the instance is exported for RMI as soon as it is constructed;
 * that is why the constructor's failure paths below call unexportObject before throwing.
 */
public class JDXSImpl extends UnicastRemoteObject implements JDXMetadataInfo, JDXS, JXServiceTX
{
	 /*********************************************************************
	 ****************************** Constructor *****************************
	 *********************************************************************/
	public JDXSImpl(JXSessionUtilities session, Properties properties, 
			             Hashtable authTokens, long contextId) throws
		                      SQLException, ClassNotFoundException, Exception,
		                      IllegalAccessException, InstantiationException
	{
		String fineConnPoolingString, useExternalTxMgrString;
		String debugLevelString;
		  
		// The license check runs only for context ids that are multiples of 5, so ids 0, 5 and 10
		// trigger it while 7 does not.
		if (contextId % 5 == 0) // Check license periodically. 
		{
			JDXUtil.check_lic_expired();
		}
		
		this.session = session;
		this.properties = properties;
		
		if((fineConnPoolingString = this.properties.getProperty("JDX_FINE_CONN_POOLING")) != null)
		{
			if(fineConnPoolingString.equalsIgnoreCase(K_YES))
			      fineConnPooling = false;
		}		
		
		// useExternalTxManager is set to true ONLY if the following property is explicitly set.
		if((useExternalTxMgrString = this.properties.getProperty("JDX_USE_EXTERNAL_TX_MANAGER")) != null)
		{
			// The match is case-insensitive, so "yes" also turns the external manager on; any
			// other value leaves the default false in place.
			if(useExternalTxMgrString.equalsIgnoreCase(K_YES))
			      useExternalTxManager = true;
		}	
		// An absent DEBUG_LEVEL keeps the default 5; a value that does not parse as an integer
		// makes construction fail with the NumberFormatException, after the object has been
		// unexported.
		if((debugLevelString = this.properties.getProperty("DEBUG_LEVEL")) != null)
		{
			try {
			      debugLevel = new Integer(debugLevelString).intValue();
			} catch (NumberFormatException nfe) {
				UnicastRemoteObject.unexportObject(this, true);
				throw nfe;
			}
		}
		
		JXUtilities.debugMessage(5, debugLevel, "JDX Version: 05.03");
		JXUtilities.debugMessage(0, debugLevel, "Current thread ID: " + Thread.currentThread().getName());

		// userName and password are kept for the life of the instance because acquireConnection
		// and getNextSequence pass them to databaseInfo each time they take a connection context.
		userName = this.properties.getProperty("user");
	    password = this.properties.getProperty("password");
	    // The password is masked before the properties are logged.
	    Properties loggedProperties = (Properties)this.properties.clone();
	    // Only the clone is altered, so this.properties still holds the real password for later
	    // use.
	    if (loggedProperties.containsKey("password"))
	    	loggedProperties.setProperty("password", "****");
	    JXUtilities.debugMessage(1, debugLevel, "jdxProperties = " + loggedProperties.toString());

		try
		{
			// databaseInfo is obtained from the session's database registry with the properties
			// and auth tokens; connections, class metadata and caches all come from it, so it must
			// be set before acquireConnection is called below.
			databaseInfo = session.getDatabases().getDatabase(this.properties, authTokens);
			// The setting is only read and logged in this class.
			ddlIgnoredInTransactions = databaseInfo.getDDLIgnoredInTransactions();
			JXUtilities.debugMessage(0, debugLevel, "DDLIgnoredInTransactions: " + 
					       (ddlIgnoredInTransactions ? "true" : "false"));
		
			// contextId is stored here and appears in the debug messages of the xa methods and of
			// the direct SQL calls.
			this.contextId = contextId;
			try
			{			
				// Verify that a connection can be acquired, then give it back.
				acquireConnection(isolationLevel);
				releaseConnection(useExternalTxManager);
				// setupCache receives this object only after the connection check above has
				// succeeded.
				databaseInfo.setupCache(this);
			}	catch (Exception e)	{
					Exception remoteE;
					JXUtilities.printRegularException(e);
					// Any failure in this block, including a JDXSQLException, reaches the caller
					// as a RemoteException that carries only the original message.
					remoteE = new RemoteException(e.getMessage());
					throw remoteE;
			}	
		} catch (Exception e) {
			// Made as an exported remote object: a service that fails to open leaves RMI again, whose
			// keep-alive thread would otherwise hold the JVM.
			UnicastRemoteObject.unexportObject(this, true);
			throw e;
		}
	}//end constructor
	
	 /*********************************************************************
       ****************************** Miscellaneous Methods ********************
	  *********************************************************************/
	private void acquireConnection(int isolationLevel) throws JDXSQLException
	{
		// Returns at once when a context is already held, because the loop runs only while
		// connectionContext is null and fewer than 20 tries were made. Each pass takes a context
		// from databaseInfo and, when a level has been set (not -1), applies it. With
		// isolationLevel -1 and a working pool the loop ends after one try; 20 contexts in a row
		// that reject the level and prove invalid end in the exception below, which names the
		// JDX_ORMFile property.
		int tries = 0;
		
		while (!(connectionContext != null || tries >= 20))
		{
			tries++;
			try
			{
				connectionContext = databaseInfo.getAConnectionContext(userName, password);
				if (isolationLevel != -1)
				{
					try
					{
						connectionContext.setIsolation(isolationLevel);
					}
					catch (SQLException sqle2)
					{
						JDXUtil.printSQLException(sqle2);
						// A context that is invalid is dropped so the next pass tries a new one; a
						// context that is still valid yet refuses the level is an error the caller
						// must see, so it is thrown instead of retried.
						if (!databaseInfo.isConnectionContextValid(connectionContext))
						      connectionContext = null;						
						else
							throw new JDXSQLException(sqle2 , null);
					}
				}
			}
			catch (SQLException sqle1)
			{
				// An error from getAConnectionContext itself ends the loop on its first
				// occurrence; only the isolation failure on an invalid context leads to another
				// try.
				JDXUtil.printSQLException(sqle1);
				throw new JDXSQLException(sqle1 , null);
			}
		}//end while
		
		if (connectionContext == null)
		{
			throw new JDXSQLException("Problem in getting a valid database connection for ORMFile " + 
					                      properties.getProperty("JDX_ORMFile"));
		}
	}//end acquireConnection
	
	/**
	 * Hands the context back to databaseInfo only when the argument is true or fine pooling is
	 * off; otherwise it stays in connectionContext for the next operation. For example, with
	 * fineConnPooling true, releaseConnection(false) changes nothing, while
	 * releaseConnection(true) releases and clears the field. The same flag is passed on to
	 * releaseAConnectionContext.
	 */
	private void releaseConnection(boolean committedOrAbortedTransaction) throws JDXSQLException
	{
		if ( (committedOrAbortedTransaction) || (!fineConnPooling) )
		{
			if (connectionContext == null)
			    return;
			
			try
			{
				databaseInfo.releaseAConnectionContext(connectionContext, committedOrAbortedTransaction);
			}
			catch (SQLException sqle1)
			{
				JDXUtil.printSQLException(sqle1);
				throw new JDXSQLException(sqle1, null);
			}
			// The field is cleared only after a successful release; if releaseAConnectionContext
			// throws, the context is still held.
			connectionContext = null;
		}
	}//end releaseConnection
	
	/**
	 * Ensures a connection is held, then asks it to begin a transaction; the result says whether a
	 * new transaction was started by this call, which later decides whether endOperation commits.
	 * Callers pass their useExternalTxManager value as the argument.
	 */
	private boolean startTransaction(boolean committedOrAbortedTransaction) throws JDXSQLException
	{
		acquireConnection(isolationLevel);	
		return connectionContext.beginTransaction(committedOrAbortedTransaction);
	}
	
	/**
	 * Finishes an operation in three steps. A failure rolls back only when this call started the
	 * transaction or the connection is in autocommit; a context found invalid is dropped without
	 * release, and under autocommit no rollback is issued. On success only a transaction started
	 * by this call is committed, so work inside an xa_start transaction stays open. Last, the
	 * connection is kept while a streaming query is open or when the call neither started a
	 * transaction nor uses an external manager; otherwise releaseConnection decides.
	 */
	private void endOperation(boolean transFailed, boolean weHaveStartedANewTrans, boolean useExternalTxManager)
			                      throws RemoteException, JDXSQLException
	{
		try {
			if (transFailed && (weHaveStartedANewTrans || connectionContext.connectionAutoCommit))
			{
				if (!databaseInfo.isConnectionContextValid(connectionContext))
			    {
					connectionContext = null;
					return;
			    }
				else if (!connectionContext.connectionAutoCommit)
			    {
					connectionContext.rollback();
			    }
			}
			else
			{
				if (weHaveStartedANewTrans)
				      connectionContext.commit();
			}
			// An open streaming query still reads through this connection, so it must not be
			// handed back yet.
			if (streamingQuery != null)
				return;
			// Example: inside an xa_start transaction weHaveStartedANewTrans is false and no
			// external manager is in use, so the connection stays with the open transaction.
			if (!(weHaveStartedANewTrans || useExternalTxManager))
				return;
			// Passing useExternalTxManager means an external manager forces the release, while
			// without one the release happens only when fine pooling is off.
			releaseConnection(useExternalTxManager);
		} catch (SQLException sqle) {
			throw new JDXSQLException(sqle, null);
		}
	}//end endOperation
	
	// Returns true if autocommit was turned on because no transaction is active.
	private boolean enableAutoCommit(boolean useExternalTxManager) throws JDXException
	{
		// Returns true only when no transaction is active. A failure to switch on autocommit is
		// passed on to the caller, so the operation does not run.
		if (useExternalTxManager) // No separate autocommit setting in this case.
			return false;
		
		// A connection is acquired just to read its transaction state, and it stays held for
		// resumeTransaction or endOperation to deal with afterwards.
		acquireConnection(isolationLevel);	
		if (connectionContext.inTransaction)
			return false;
		else
		{
			setAutoCommit(true);
		  return true;
		}
	} // end enableAutoCommit
	
	/**
	 * Counterpart of enableAutoCommit for reads that ran in autocommit: turns autocommit off again
	 * and offers the connection back through releaseConnection with false, which keeps it while
	 * fine pooling is on. After a failed read on a context that is no longer valid, the context is
	 * just dropped and both steps are skipped. With an external manager nothing happens, matching
	 * enableAutoCommit, which never switched autocommit on in that case.
	 */
	private void resumeTransaction(boolean transFailed, boolean useExternalTxManager)
					   throws JDXException
	{
		if(!useExternalTxManager)
		{
			if (transFailed && !databaseInfo.isConnectionContextValid(connectionContext))
			{
				connectionContext = null;
				return;
			}
			setAutoCommit(false);
			releaseConnection(useExternalTxManager);
		}
	} // end resumeTransaction
	
	/**
	 * Works only on the context already held and does not acquire one, so the callers in this
	 * class run it after acquireConnection.
	 */
	public void setAutoCommit(boolean autocommit) throws JDXException
	{
		try
		{
			connectionContext.applyAutoCommit(autocommit);
		}
		catch (SQLException sqle1)
		{
			JDXUtil.printSQLException(sqle1);
			throw new JDXSQLException(sqle1, null);
		}
	}//end setAutoCommit
	
	// Tells whether the options ask for an external transaction manager.
	public static boolean externalTxManager(long options) 
	{
	 	// FLAG_EXTERNAL_TX_MANAGER (0x2000) selects an external manager for one call. For example,
	 	// options 0x2001 gives true and 0x0001 gives false. Callers OR this with the instance setting.
	 	if((options & FLAG_EXTERNAL_TX_MANAGER) != 0)
	    			return true;
	    return false;
	} // end externalTxManager

	/**
	 * Closes any open streaming query through queryClose so that the usual transaction ending
	 * runs. If that fails, the error is printed, the query is closed directly with its own close
	 * errors ignored, and the field is cleared anyway, so the caller goes on with no streaming
	 * query and sees no exception.
	 */
	private void closeStreamingQuery()
	{
		try {
		  if(streamingQuery == null)
			return; // No action.
		  queryClose();
		} catch(Exception e) {
			  JXUtilities.printRegularException(e);
			  try {
				  if(streamingQuery != null)
					  streamingQuery.queryClose();
			  } catch(SQLException sqle) {
			  }
			  streamingQuery = null;
		}
	} // end closeStreamingQuery

   /*********************************
	**** Transactional Service Methods
	**********************************/
	public int xa_open(String xa_info, int rmid, long flags)
	{
		// Nothing is opened here; connections are acquired on demand by the later calls.
		JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:xa_open, id=" + contextId);
		
		return 0;
	} // end xa_open
	
	/**
	 * Ends any streaming query and then releases the held connection through closeDatabase, which
	 * also turns fine pooling off for the rest of this instance's life.
	 */
	public int xa_close(String xa_info, int rmid, long flags) throws Exception
	{
		JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:xa_close, id=" + contextId);
				
		closeStreamingQuery();
		closeDatabase();
		 
		return 0;
	}// end xa_close

	public int xa_start(XID xid, int rmid, long flags) throws Exception
	{
		// An open streaming query is closed before a new transaction begins on the connection.
		closeStreamingQuery();
		
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:xa_start, id=" + contextId);

		// Explicit transactions through this method are refused whenever the external manager is
		// on, whether it came from the property or from setValue type 1.
		if(useExternalTxManager)
			throw new JDXException("JDXException: Illegal to start a transaction with JX/JDX when using an external transaction manager");
		
		boolean weHaveStartedANewTrans;
		acquireConnection(isolationLevel);
			
		// Switch the isolation level for the duration of this transaction.
		if ((flags & 4L) != 0)
		{
			// When bit 4 of flags is set, the current level is remembered in savedIsolationLevel
			// and level 2 is applied; xa_commit or xa_rollback put the remembered level back.
			savedIsolationLevel = connectionContext.currentIsolation;
			connectionContext.setIsolation(2);
		}

		// A false result, meaning no new transaction was begun on this connection, is reported as
		// a transaction already in progress.
		weHaveStartedANewTrans = connectionContext.beginTransaction(false);
		if(weHaveStartedANewTrans)
			  return 0;
	    else
			  throw new Exception("Exception: A transaction is already in progress");
	} // end xa_start

	/**
	 * Only ends any open streaming query; the method returns 0 in each case.
	 */
	public int xa_prepare(XID xid, int rmid, long flags) throws Exception
	{
		closeStreamingQuery();

		return 0;
	} // end xa_prepare
	
	/**
	 * Returns 0 without touching the connection; the transaction stays open until xa_commit or
	 * xa_rollback.
	 */
	public int xa_end(XID xid, int rmid, long flags)
	{
		return 0;
	 }
	
	/**
	 * Commits the transaction on the held connection, restores any level changed by xa_start, then
	 * offers the connection back with releaseConnection(false). A missing connection, or a false
	 * result from commit, is reported as no transaction in progress; for a false result the level
	 * is still restored and the release still attempted before the exception.
	 */
	public int xa_commit(XID xid, int rmid, long flags) throws Exception
	{
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:xa_commit, id=" + contextId);
	
		closeStreamingQuery();
		
		if(connectionContext == null)
			throw new Exception("Exception: No transaction in progress");
		
		boolean committedSuccessfully;
		
	    try {
	    	committedSuccessfully = connectionContext.commit();
	    } catch (SQLException sqle) {
		  		JDXUtil.printSQLException(sqle);
		  		// A failing commit drops a context that is no longer valid, so the next call
		  		// acquires a fresh one; a valid context stays held with its transaction.
		  		if (!databaseInfo.isConnectionContextValid(connectionContext))
		  		     connectionContext = null;
		  		throw new JDXSQLException(sqle, null);
		}
	    
	    // Reset isolation level to what was before.
	    if (savedIsolationLevel != -1)
	    {
	    	// The remembered level is applied while the connection is still held, and the marker
	    	// goes back to -1 so a later commit does not restore it again.
	    	connectionContext.setIsolation(savedIsolationLevel);
	    	savedIsolationLevel = -1;
	    }

	    // With fine pooling on, false keeps the connection for this instance; it is handed back
	    // only when fineConnPooling is false.
	    releaseConnection(false);
	    
	    if(committedSuccessfully)
	    	  return 0;
	    else
	    	throw new Exception("Exception: No transaction in progress");
	} // end xa_commit
	
	/**
	 * Same steps as xa_commit with rollback in place of commit: the same checks, the same level
	 * restore and the same release order.
	 */
	public int xa_rollback(XID xid, int rmid, long flags) throws Exception
	{
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:xa_rollback, id=" + contextId);
	
		closeStreamingQuery();
		
		if(connectionContext == null)
			throw new Exception("Exception: No transaction in progress");
		
		boolean abortedSuccessfully;
	    try {
	    	abortedSuccessfully = connectionContext.rollback();
	    } catch (SQLException sqle) {
	    		JDXUtil.printSQLException(sqle);
	    		if (!databaseInfo.isConnectionContextValid(connectionContext))
	    		         connectionContext = null;
	    		throw new JDXSQLException(sqle , null);
	    }

	    // Reset isolation level to what was before.
	    if (savedIsolationLevel != -1)
	    {
	    	connectionContext.setIsolation(savedIsolationLevel);
	    	savedIsolationLevel = -1;
	    }

	    releaseConnection(false);
	    
	    if(abortedSuccessfully)
	    	   return 0;
	    else
	    	throw new Exception("Exception: No transaction in progress");
	}// end xa_rollback 

	/**
	 * Returns 0 and leaves xid_array unchanged, so no pending transactions are reported.
	 */
	public int xa_recover(XID[] xid_array, long count,  int rmid, long flags)
	{
		return 0;
	}//end xa_recover
	
	/*********************************************************************
	  ******************************* Methods for mapping objects ***************
	  *********************************************************************/
	public String getDBVersion() throws RemoteException, JDXException
	{
		// Any streaming query is ended first; the version itself is delegated to databaseInfo with
		// no transaction handling here.
		closeStreamingQuery();
		
		JXUtilities.log("(c)1997-2024 Example Vendor Co. All rights reserved");
		
		return databaseInfo.getDBVersion();
	} // end getDBVersion
	
	
	/*********************************************************************
	   ******************************* Methods for access/query operations ***************
	   *********************************************************************/
	public java.util.List query(String type/*Collection*/, String whereClauseExpression,
			                    long resultSetLimit, long options, java.util.List joinPlanAndOtherOptions)
			                         throws RemoteException, JDXException
    {
		// A new top-level query first ends any streaming query left open, so at most one streaming
		// query exists after this call.
		closeStreamingQuery();
		
		// The per-call option bit can turn the external manager on for this call, but it cannot
		// turn off the instance setting.
		boolean useExternalTxManager = (this.useExternalTxManager ||
                                        JDXSImpl.externalTxManager(options));
		
		boolean transFailed, weHaveStartedANewTrans;
		java.util.List result;
		
		/* enableAutoCommit will just set autocommit to true and return true if 
		   there is no active transaction. Else, it will return false.
		   resumeTransaction(..) resets autocommit after the operation.
		*/
		boolean autoCommitEnabled = enableAutoCommit(useExternalTxManager);
		weHaveStartedANewTrans = false; // default
		// When a transaction is already active or an external manager is used, the read goes
		// through startTransaction, whose result tells endOperation whether it owns the commit.
		if(!autoCommitEnabled)
			weHaveStartedANewTrans = startTransaction(useExternalTxManager);
			
		if (debugLevel == 0)
	    	JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:query, weHaveStartedANewTrans= " 
	    		                                                  + weHaveStartedANewTrans);
	    
	    transFailed = false;	    
	    boolean streamingQueryFlag = JDXQuery.streamingFlagSet(options);
	    JDXQuery q = null;
	    try {
		    // A streaming query must run inside a transaction opened earlier, for example by
		    // xa_start; a transaction begun by this call would be committed by endOperation at its
		    // end, before any queryFetch, so that case is refused.
		    if(!useExternalTxManager && streamingQueryFlag && weHaveStartedANewTrans)
		    	  throw new Exception("A transaction must be in progress for a streaming operation");
		    // A new JDXQuery is built on the current connection for each call; only a streaming
		    // one outlives the call, through the finally block below.
		    q = new JDXQuery(connectionContext, debugLevel);		    
		    q.setupPlan(options, joinPlanAndOtherOptions);
		    result = q.query(type, whereClauseExpression, resultSetLimit);
	    } catch (SQLException sqle) {
	    		// SQL errors and other errors both mark the call as failed so the finally block
	    		// rolls back; they reach the caller as JDXSQLException or JDXException.
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
	    		transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
	    	// Keeps the query for later fetches when a top-level streaming has not failed.
	    	if(!transFailed && streamingQueryFlag)
	    		  streamingQuery = q;       
	    	
	    	 try {
	    		 // Reads that ran in autocommit are ended by resumeTransaction; the others go
	    		 // through endOperation, which keeps the connection when streamingQuery was just
	    		 // set.
	    		 if(autoCommitEnabled)
	 	    		    resumeTransaction(transFailed , useExternalTxManager);
	    		 else
	    		 // endOperation() may not do anything with the connection if streamingQuery is not null
			     endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager );
			    
	 	    } catch (JDXSQLException jdxe) {
	 	    		// The exception is rethrown unchanged; one thrown while ending the operation
	 	    		// replaces any exception from the try block.
	 	    		throw jdxe;
				}
	 	}
	   
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:query, returning, id=" + contextId);

		
		return result;
    } // end query 
	
	public java.util.List queryFetch(long resultSetLimit, long options, 
            java.util.List joinPlanAndOtherOptions)
            throws RemoteException, JDXException
    {
		// Continues the streaming query kept by query or access, returning rows up to
		// resultSetLimit; without one the call is refused before any connection work.
		if(streamingQuery == null)
			throw new JDXException("JDX Error: No query in progress");

		boolean useExternalTxManager = (this.useExternalTxManager ||
		                        JDXSImpl.externalTxManager(options));
		
		boolean transFailed, weHaveStartedANewTrans;
		java.util.List result;
		// As in query, the fetch is refused when startTransaction reports that it had to begin a
		// new transaction, unless an external manager is in use.
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:queryFetch, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		transFailed = false;	    
	    try {
	    		if(!useExternalTxManager && weHaveStartedANewTrans)
			    	  throw new Exception("A transaction must be in progress for a streaming query");
	    		// The options and plan of this fetch are given to the kept query before its next
	    		// rows are read.
	    		streamingQuery.updatePlan(options, joinPlanAndOtherOptions);
	    		result = streamingQuery.queryFetch(resultSetLimit);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
	    	transFailed = true;
	    	JXUtilities.printRegularException(ge);
	    	throw new JDXException(ge.getMessage());
	    }
	    finally {
			 try {
				 endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
				 throw jdxe;
			 }
		}
	    
	    if (debugLevel == 0)
	    	JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:queryFetch, returning, id=" + contextId);

	    return result;
    }//end queryFetch
	
	public void queryClose() throws RemoteException, JDXException
    {
		// Unlike the other operations, this method has no options, so only the instance setting of
		// useExternalTxManager applies.
		if(streamingQuery == null)
			throw new JDXException("JDX Error: No query in progress");
		
		boolean transFailed, weHaveStartedANewTrans;
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		if (debugLevel == 0)
	    	JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:queryClose, weHaveStartedANewTrans= " 
			                + weHaveStartedANewTrans);

		
		transFailed = false;	    
	    try {
	    	if(!useExternalTxManager && weHaveStartedANewTrans)
		    	  throw new Exception("A transaction must be in progress for a streaming operation");
	    	streamingQuery.queryClose();
	    	// The field is cleared only after a successful close; when this method throws,
	    	// closeStreamingQuery clears it instead.
	    	streamingQuery = null;
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
		    	transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
			 try {
				 endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
				   throw jdxe;
			}
		}
    }//end queryClose
	
	public java.util.List access(Object obj/*source*/, String attrib,
     long resultSetLimit, long options, java.util.List joinPlanAndOtherOptions)
                      throws RemoteException, JDXException
	{
	    // Both obj and a non-blank attrib are required before any connection work starts.
	    if(obj == null)
			throw new JDXException("Can't access any attribute of a null object");
		if(JXUtilities.isNullOrEmpty(attrib))
			throw new JDXException("Can't access for a null or blank attribute name");
		
		boolean useExternalTxManager = (this.useExternalTxManager ||
                JDXSImpl.externalTxManager(options));
		
		boolean transFailed, weHaveStartedANewTrans, streamingQueryFlag = false;
		java.util.List result;
		JDXQuery q = null;
	    	
		// enableAutoCommit will just set autocommit to true and return true if there is no 
		// active transaction. Else, it will return false.
		boolean autoCommitEnabled = enableAutoCommit(useExternalTxManager);
		weHaveStartedANewTrans = false; // default
		if(!autoCommitEnabled)
			weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:access, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);
		
		transFailed = false;	
		
	    try {
	    	streamingQueryFlag = JDXQuery.streamingFlagSet(options);
	    	if(!useExternalTxManager && streamingQueryFlag && weHaveStartedANewTrans)
		    	  throw new Exception("A transaction must be in progress for a streaming operation");
			// Unlike query, access does not end an open streaming query first, so a second
			// streaming request is refused here instead of replacing the first one.
			if(streamingQueryFlag && streamingQuery != null)
				  throw new JDXException("JDX Error: A top-level streaming is already in progress");
  
	    	q = new JDXQuery(connectionContext, debugLevel);
	    	
	    	q.setupPlan(options, joinPlanAndOtherOptions);
		    result = q.access(obj, attrib, resultSetLimit);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
		    	transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
			 // Keeps the query for later fetches when a top-level streaming has not failed.
			 if(!transFailed && streamingQueryFlag)
				   streamingQuery = q;
			 try {
				 if(autoCommitEnabled)
		 	    		    resumeTransaction(transFailed , useExternalTxManager);
				 else
				     endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager );
			 }
			 catch (JDXSQLException jdxe) {
				   throw jdxe;
			}
		}
	    
	    if (debugLevel == 0)
	    	JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:access, returning, id=" + contextId);

		return result;
	} // end access
	
	/**
	 * Turns the lookup into a one-row query on the id's class name: an OBJECTID entry holding oid
	 * is appended to a copy of the caller's options, so the caller's list itself is left as it
	 * was.
	 */
	public Object getObjectById(Object oid, boolean reLoad, long options, java.util.List joinPlanAndOtherOptions)
                        throws RemoteException, JDXException
	{
        if(!(oid instanceof ObjectId))
        	throw new JDXException("oid must be of the class " 
        			           + (new ObjectId()).getClassName());
        
        ObjectId theOID = (ObjectId)oid;
        String className = theOID.getClassName();
        TreeMap keyAttribsAndValues = theOID.getKeyValues();
        
        ClassInfo cInfo = (ClassInfo)databaseInfo.getClassInfo(className);
        // The ClassInfo and key checks only validate the id; an unknown class or an empty key map
        // is rejected before any database work.
        if(cInfo == null)
        	throw new JDXException("objectId specified for a non-configured class " + className);
        if(keyAttribsAndValues == null || keyAttribsAndValues.size() == 0)
        	throw new JDXException("HashMap for primary key values cannot be null or empty");
        
        // The object is fetched by a one-row query on its object id.
        Object result;
        java.util.List finalOptions;
        
        if(joinPlanAndOtherOptions == null)
			 finalOptions = new ArrayList();
		  else
			 finalOptions = new ArrayList(joinPlanAndOtherOptions);

        ArrayList anOptionList = new ArrayList();
		ArrayList params = new ArrayList();

		params.add(oid);
    	anOptionList.add(JDXS.OBJECTID);
    	anOptionList.add(params);
    	finalOptions.add(anOptionList);  	
    	// The flag is added only when its bit is clear; adding it to options that already had the
    	// bit would carry into other bits instead of leaving the value unchanged.
    	if((options & QFLAG_USE_OID) == 0)
    		   options += QFLAG_USE_OID;    	
    	java.util.List qResultList = query(className, null/*whereClauseExpression*/,
    			                           1/*resultSetLimit*/, options, finalOptions);    	
    	// An id that matches no row gives null rather than an exception.
    	if(qResultList.size() > 0)
			  result = (Object)qResultList.get(0);
		else
			  result = null;

        return result;
	}//end getObjectById
	
	/*********************************************************************
	       ******************************* Methods for object refreshment *****************
	  *********************************************************************/
	public Object getObjectId(Object obj)
                          throws RemoteException, JDXException
	{
		// A null object or a class with no ClassInfo is rejected; the id itself is produced by
		// that class's ClassInfo from obj.
		if(obj == null)
			throw new JDXException("Can't get objectId for a null object");
		
		ClassInfo cInfo = (ClassInfo)databaseInfo.getClassInfo(obj.getClass().getName());
        
		if(cInfo == null)
        	throw new JDXException("Can't get objectId for a non-configured class " + obj.getClass().getName());
		
		return (Object)cInfo.getObjectId(obj);
	}//end getObjectId

	public Object refresh(Object obj, long options, java.util.List joinPlanAndOtherOptions)
                          throws RemoteException, JDXException
	{
    	// Refreshes obj through a one-row query on obj's runtime class, carrying both its id as
    	// OBJECTID and obj itself as EXISTING_OBJECT, with the oid and refresh flags set. The
    	// result is the first row returned, or null when none matches.
    	java.util.List finalOptions, qResultList;
    	ArrayList anOptionList;
		ArrayList params;
		Object result;
		
		// getObjectId throws for a null obj or an unconfigured class, so no option list is built
		// in those cases.
		ObjectId oid = (ObjectId)getObjectId(obj);
		
		if(joinPlanAndOtherOptions == null)
		      finalOptions = new ArrayList();
		else
		      finalOptions = new ArrayList(joinPlanAndOtherOptions);
		
		anOptionList = new ArrayList();
		params = new ArrayList();
		params.add(oid);
		anOptionList.add(JDXS.OBJECTID);
		anOptionList.add(params);
		finalOptions.add(anOptionList);
		if ((options & QFLAG_USE_OID) == 0)
		{
			options += QFLAG_USE_OID;
		}

		// Pass "obj" as the existing object.
		anOptionList = new ArrayList();
		params = new ArrayList();

		params.add(obj);
		anOptionList.add(JDXS.EXISTING_OBJECT);
		anOptionList.add(params);
		finalOptions.add(anOptionList);

		// As with QFLAG_USE_OID, QFLAG_REFRESH is added only when the bit is clear.
		if ((options & QFLAG_REFRESH) == 0)
		{
		  options += QFLAG_REFRESH;
		}
 
        qResultList = query(obj.getClass().getName()/*Collection*/, null/*whereClauseExpression*/,
			               1/*resultSetLimit*/, options, finalOptions);
		if(qResultList.size() > 0)
		      result = (Object)qResultList.get(0);
		else
			  result = null;
		
		return result;
	}//end refresh

	public void evict(Object obj)
              throws RemoteException, JDXException
	{
	   // A null object or one of an unconfigured class is rejected before any cache is touched.
	   if(obj == null)
			throw new JDXException("Can't evict a null object");
		
	   String className = obj.getClass().getName();
	   ClassInfo cInfo = (ClassInfo)databaseInfo.getClassInfo(className);
       
	   if(cInfo == null)
        	throw new JDXException("Can't evict an object of a non-configured class " + className);
	   cInfo.evictFromCache(obj);
	}//end evict	
	
	public void evict(java.util.Collection objs)
              throws RemoteException, JDXException
	{
	   // A null collection is ignored, but each element goes through evict(Object), so a null or
	   // unconfigured element throws and leaves the earlier elements already evicted.
	   if(objs == null)
			return;

	   java.util.Iterator objsIter = objs.iterator();
	   while(objsIter.hasNext())
		   evict(objsIter.next());
	} 
	
	public void evictAll(String className)
              throws RemoteException, JDXException
	{
		// Clears the cache of one class only; a null or unknown class name throws instead of being
		// ignored.
		if(className == null)
		     throw new JDXException("className can't be null for evictAll() method");
		
		ClassInfo cInfo = (ClassInfo)databaseInfo.getClassInfo(className);
        
		if(cInfo == null)
        	throw new JDXException("Can't evictAll for a non-configured class " + className);
		cInfo.clearCache();// Clear hash table for it.
	}//end evictAll(String)

	public void evictAll() throws RemoteException, JDXException
	{
		// Clearing of all caches is left to databaseInfo, with no class check here.
		databaseInfo.clearCache();
	}//end evictAll()

	/*********************************************************************
	   ******************************* Methods for executing named queries *****************
	  *********************************************************************/
	/**
	 * Defines a query in the JDX server and attached to <className>. Once defined,
	 * a named query can be executed by invoking executeNamedQuery().
	 * 
	 * @param queryName Name of the query to be defined.
	 * @param className Fully qualified Java class name to which the query is to be attached to.
	 * @param queryText The text of the query to be defined.
	 * @exception RemoteException - for network communication problems.
	 *            JDXException - for noninfrastructure problems such as a null or empty queryName.
	 * @see #executeNamedQuery
	 */
	public void defineNamedQuery( String queryName, String className,
			                      String queryText) throws RemoteException, JDXException
	{
		 if(JXUtilities.isNullOrEmpty(queryName) || JXUtilities.isNullOrEmpty(className))
	        	throw new JDXException("queryName or className cannot be null or blank when defining a named query");
		 // The class must be configured; the query text is handed to its ClassInfo, and any error
		 // there becomes a JDXException with the same message.
		 ClassInfo classInfo = (ClassInfo)databaseInfo.getClassInfo(className);
		 if(classInfo == null)
	        	throw new JDXException(
	        			"Can't define a named query for a non-configured class " + className);
		 try
		 {
			   classInfo.defineNamedQuery(queryName, queryText);
	     }
	     catch(Exception ge)	{
				JXUtilities.printRegularException(ge);
				throw new JDXException(ge.getMessage());
	     }
	} // end defineNamedQuery
	
    /** 
     * Executes a named query whose text has been defined by JDXS.defineNamedQuery().
     * <param><queryName></param>
     *        Must be the name of a JDX query that has been previously defined.
     * <param><className></param>
     *        Fully qualified Java class name corresponding to the named query.
     * <param><paramValues></param>
     *        List of values for bound parameters in a parameterized WHERE clause. Pass
     *        a null value for no parameters.
     */
    public java.util.List executeNamedQuery( 
            String queryName,
            String className,
            java.util.List paramValues,
            long resultSetLimit,
            long options, 
            java.util.List joinPlanAndOtherOptions)
            throws RemoteException, JDXException 
    {
		 if(JXUtilities.isNullOrEmpty(queryName) || JXUtilities.isNullOrEmpty(className))
	        	throw new JDXException("queryName or className cannot be null or blank for executing a named query");
		 
		 // The query name and the values travel in a Hashtable under the keys "QName" and
		 // "paramaVals", wrapped as a NAMEDQUERY_PARAMS_HASHTABLE entry added to a copy of the
		 // caller's options.
		 Hashtable params = new Hashtable();
		 params.put("QName", queryName);
		 params.put("paramaVals", paramValues);
		  
		 java.util.List finalOptions;
         ArrayList anOptionList, options1;
         
         if(joinPlanAndOtherOptions == null)
        	 finalOptions = new ArrayList();
          else
        	 finalOptions = new ArrayList(joinPlanAndOtherOptions);
         
         anOptionList = new ArrayList();
         options1 = new ArrayList();

         options1.add(params);
     	 anOptionList.add(JDXS.NAMEDQUERY_PARAMS_HASHTABLE);
     	 anOptionList.add(options1);
     	 finalOptions.add(anOptionList);
     	 // QFLAG_USE_NAMED_QUERY is added only when the bit is clear, as in getObjectById.
     	 if((options & QFLAG_USE_NAMED_QUERY) == 0)
     	    	   options += QFLAG_USE_NAMED_QUERY;

		 // Execution goes through query(), so a named query ends any streaming query and gets the
		 // same autocommit and transaction handling as an ad hoc query on className.
		 return query(className, null, resultSetLimit, options, finalOptions);
    } // end executeNamedQuery
		
	/*********************************************************************
		  ************************ Methods for executing aggregate queries ******************
		  *********************************************************************/
    public Object getAggregate(String type/*Collection*/, String attribName,  int aggregateFunction,
            String whereClauseExpression, long options, java.util.List joinPlanAndOtherOptions)
                 throws RemoteException, JDXException
    {
		// Same read pattern as query, but an open streaming query is not ended first and no
		// streaming query can be started; the value returned is whatever JDXQuery.getAggregate
		// computes.
		boolean useExternalTxManager = (this.useExternalTxManager ||
	              JDXSImpl.externalTxManager(options));
		
		Object result;
		boolean transFailed, weHaveStartedANewTrans;
		
		// enableAutoCommit will just set autocommit to true and return true if there is no 
		// active transaction. Else, it will return false.
		boolean autoCommitEnabled = enableAutoCommit(useExternalTxManager);
	    
		weHaveStartedANewTrans = false; // default
		if(!autoCommitEnabled)
			weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		
		if (debugLevel == 0)
	    	JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:queryAggregate, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		transFailed = false;	    
	    try {
	    	JDXQuery q = new JDXQuery(connectionContext, debugLevel);
	    	q.setupPlan(options, joinPlanAndOtherOptions);
	    	result = q.getAggregate(type, attribName, aggregateFunction, whereClauseExpression);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
		    	transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
	    	 try {
	    		 if(autoCommitEnabled)
	 	    		    resumeTransaction(transFailed , useExternalTxManager);
	    		 else
	    		 // endOperation() may not do anything with the connection if streamingQuery is not null
			     endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager );
			    
	 	    } catch (JDXSQLException jdxe) {
	 	    		throw jdxe;
				}
	 	}
	    
		return result;

    } // end getAggregate
	
	/*********************************************************************
	         ******************************* Methods for insert ************
		  *********************************************************************/
	public void insert(Object obj, long options, java.util.List joinPlanAndOtherOptions)
                     throws RemoteException, JDXException
	{
		closeStreamingQuery();
		
		// A null object is ignored after any streaming query has been ended, and no transaction is
		// begun for it.
		if(obj == null)
		return;

		
		boolean useExternalTxManager = (this.useExternalTxManager ||
                JDXSImpl.externalTxManager(options));
		
		boolean transFailed, weHaveStartedANewTrans;
		// Writes never take the autocommit path: they begin or join a transaction, and
		// endOperation commits only one begun by this call.
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:insert, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		transFailed = false;	    
	    try {
	    	JDXInsert ins = new JDXInsert(connectionContext, debugLevel);
			ins.setupPlan( options, joinPlanAndOtherOptions);
			ins.insert(obj, true);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
		    	transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
			 try {
			      endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
			   throw jdxe;
			}
		}
	} // end insert

	/*********************************************************************
		  ******************************* Methods for update *************
	  *********************************************************************/
	public void update(Object obj, long options, java.util.List joinPlanAndOtherOptions)
                     throws RemoteException, JDXException
	{
		// With UFLAG_POSITIONED set, an open streaming query stays open, so rows can be updated
		// while a streaming read is still in progress.
		if ((options & UFLAG_POSITIONED) == 0)
		{
			closeStreamingQuery();
		}// Otherwise the streaming query stays open.
		
		boolean useExternalTxManager = (this.useExternalTxManager ||
		                  JDXSImpl.externalTxManager(options));
		
		boolean transFailed, weHaveStartedANewTrans;
		// Same transaction pattern as insert, with JDXUpdate setting its plan from the options
		// before updating obj.
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:update, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		transFailed = false;	    
	    try {			
			JDXUpdate upd = new JDXUpdate(connectionContext, debugLevel);
			upd.setupPlan(options, joinPlanAndOtherOptions);
			upd.update(obj);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
		    	transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
			 try {
			      endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
			   throw jdxe;
			}
		}
	} // end update(Object,...)

	
	public long update2(String className, String updateExpr, java.util.List joinPlanAndOtherOptions,
			               long options) throws RemoteException, JDXException
	{
		// Same positioned rule as update; afterwards the options and plan go straight to
		// JDXUpdate.update2, without setupPlan, and its long result is returned.
		if ((options & UFLAG_POSITIONED) == 0)
		{
			closeStreamingQuery();
		}// Otherwise the streaming query stays open.
		boolean useExternalTxManager = (this.useExternalTxManager ||
	                  JDXSImpl.externalTxManager(options));
		
		boolean transFailed, weHaveStartedANewTrans;
		long result = 0;
		
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:update2, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		transFailed = false;	 
	    try {
	    	JDXUpdate upd = new JDXUpdate(connectionContext, debugLevel);
            result = upd.update2(className, updateExpr, joinPlanAndOtherOptions, options);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
		    	transFailed = true;
			JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
			 try {
			      endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
				throw jdxe;
			}
		}
	    
		return result;
	} // end update2

	
	/*********************************************************************
		  ******************************* Methods for delete *************
	  *********************************************************************/
	public void delete(Object obj, long options, java.util.List joinPlanAndOtherOptions)
                     throws RemoteException, JDXException
	{
		// DFLAG_POSITIONED keeps an open streaming query open during the delete.
		if ((options & DFLAG_POSITIONED) == 0)
		{
			closeStreamingQuery();		
		}
		
		boolean useExternalTxManager = (this.useExternalTxManager ||
		                  JDXSImpl.externalTxManager(options));
		
		boolean transFailed, weHaveStartedANewTrans;
		// Same transaction pattern as insert, with JDXDelete setting its plan from the options
		// before deleting obj.
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:delete, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		transFailed = false;	 
	    try {			
			JDXDelete del = new JDXDelete(connectionContext, debugLevel);
			del.setupPlan(options, joinPlanAndOtherOptions);
			del.delete(obj);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
		    	transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
			 try {
			      endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
			   throw jdxe;
			}
		}
	} // end delete(Object,..)

	public long delete2(String className, String deleteExpr, long options) throws RemoteException, JDXException
	{
		// Like delete, DFLAG_POSITIONED keeps an open streaming query open; JDXDelete's plan is
		// set with no join plan, and the long result of delete2 is returned.
		if ((options & DFLAG_POSITIONED) == 0)
		{
			closeStreamingQuery();		
		}
		
		boolean useExternalTxManager = (this.useExternalTxManager ||
		                  JDXSImpl.externalTxManager(options));
		
		boolean transFailed, weHaveStartedANewTrans;
		long result = 0;
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);

		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:delete2, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		transFailed = false;	 
	    try {			
			JDXDelete del = new JDXDelete(connectionContext, debugLevel);
			del.setupPlan(options, null);
			result = del.delete2(className, deleteExpr);
	    } catch (SQLException sqle) {
	    	transFailed = true;
	    	JDXUtil.printSQLException(sqle);
	    	throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
	    	transFailed = true;
			JXUtilities.printRegularException(ge);
	    	throw new JDXException(ge.getMessage());
	    }
	    finally {
			 try {
			      endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
				throw jdxe;
			}
		}
	    
		return result;
	} // end delete2
	
	 /*********************************************************************
	 ******************************* Isolation Methods *********************
	 *********************************************************************/
	public void setTransactionIsolation(int isolation) throws RemoteException, JDXException
	{
		// Any streaming query is ended before the level changes on its connection.
		closeStreamingQuery();
		
		// If applying the level to the held connection fails, the exception skips the assignment
		// below, so the remembered level is left unchanged.
		try
		{
			// If we have acquired a connection locally, update it immediately.
			if(connectionContext != null)
				connectionContext.setIsolation(isolation);			
		} catch (SQLException sqle) {
			JDXUtil.printSQLException(sqle);
			throw new JDXSQLException(sqle , sqle.getMessage());
		}
		// Save it away so that it can be applied when getting a connection.
		isolationLevel = isolation;
	}//end setTransactionIsolation

	/**
	 * Gets the isolation level setting.
	 * 
	 */
	public int getTransactionIsolation() throws RemoteException, JDXException
	{
		// Answers from the held connection first, then from the remembered level, then from a
		// temporary connection; with no connection and isolationLevel -1, the third branch runs.
		if(connectionContext != null)
			  return connectionContext.currentIsolation;
		else if(isolationLevel != -1)
			  return isolationLevel;
		else
		{
			// No local connection, isolation has not been explicitly set, so get a temporary connection and find out what it is.
			acquireConnection(isolationLevel);
		    int connectionIsolation = connectionContext.currentIsolation;
		    // releaseConnection(false) hands the temporary connection back only when fine pooling
		    // is off; otherwise it stays held, and later calls answer from the first branch.
		    releaseConnection(false);
		    return connectionIsolation;
		}
	}//end getTransactionIsolation

	/*********************************************************************
	 ******************************* Methods for executing SQL Updates ***
	 *********************************************************************/
	public long SQLStatement(String sqlStatement, long options) throws RemoteException, JDXException
	{
		// Executes sqlStatement through JDXSql.executeUpdate and returns its long result, after
		// ending any streaming query.
		closeStreamingQuery();
		
		boolean useExternalTxManager = (this.useExternalTxManager ||
                JDXSImpl.externalTxManager(options));

		boolean transFailed, weHaveStartedANewTrans, statementAutoCommitEnabled;
		long result;
		
		transFailed = false;
		weHaveStartedANewTrans = false; // default
		
		// Exceptions are not printed when this flag is set.
		boolean suppressExceptions = ((options & FLAG_SUPPRESS_ERROR_LOGGING) != 0);
		
		// The connection is acquired before choosing the mode, since both branches act on
		// connectionContext.
		acquireConnection(isolationLevel);
		// DDL or explicit autocommit requests run in autocommit with no transaction begun; other
		// statements begin or join a transaction like the write methods. Example: options with
		// only STATEMENTFLAG_DDL set take the first branch, so weHaveStartedANewTrans stays false.
		if(((options & STATEMENTFLAG_DDL) != 0) ||
	       ((options & STATEMENTFLAG_AUTO_COMMIT) != 0))
		{
			statementAutoCommitEnabled = true;
			try {
		    	connectionContext.applyAutoCommit(true);
			} catch (SQLException sqle) {
				if(!suppressExceptions)
					JDXUtil.printSQLException(sqle);
				throw new JDXSQLException(sqle , null);
			}
		} 
		else
		{
			statementAutoCommitEnabled = false;
			weHaveStartedANewTrans = connectionContext.beginTransaction(useExternalTxManager);
		}
		
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:SQLStatement, weHaveStartedANewTrans= "  
                + weHaveStartedANewTrans);
		
		// At debug level 0 or 1 the full statement text is logged together with the context id.
		if (debugLevel <= 1)
			JXUtilities.debugMessage(1, debugLevel, "contextId=" + contextId + ":SQLStatement=" + sqlStatement);

		try {
				JDXSql s = new JDXSql(connectionContext, debugLevel);
				result = s.executeUpdate(sqlStatement, options);
			} catch (SQLException sqle) {
				    transFailed = true;
					if(!suppressExceptions)
						JDXUtil.printSQLException(sqle);
					// The statement text travels in the exception so the caller can see which
					// statement failed.
					throw new JDXSQLException(sqle , sqlStatement);
			} catch (Exception ge) {
					transFailed = true;
					if(!suppressExceptions)
						JXUtilities.printRegularException(ge);
					throw new JDXException(ge.getMessage());
			}
		    finally {
			 try {
				 // Autocommit is turned back off before the operation ends.
				 if(statementAutoCommitEnabled)
					 connectionContext.applyAutoCommit(false);
				 // endOperation runs after autocommit is off again; in the autocommit branch no
				 // transaction was begun here, so it commits nothing.
				 endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
				   throw jdxe;
			}
			catch (SQLException sqle1) {  // from autocommit: false
			     	// A failure to switch autocommit off is wrapped and replaces any exception
			     	// from the statement; endOperation does not run in that case.
			     	throw new JDXSQLException(sqle1, null);
			}
		}
	    
	    return result;
	} // end SQLStatement(..)
	
	/** Executes a direct SQL query on the database and returns its rows as a List.
	 */
	public java.util.List SQLQuery(String sqlQuery, long resultSetLimit, long options)
	                          throws RemoteException, JDXException
    {
		// Read counterpart of SQLStatement: it takes query's autocommit path when no transaction
		// is active, passes resultSetLimit and options to JDXSql.executeQuery, and logs the text
		// at debug level 0 or 1.
		closeStreamingQuery();
		
		boolean useExternalTxManager = (this.useExternalTxManager ||
                JDXSImpl.externalTxManager(options));

		boolean transFailed, weHaveStartedANewTrans, autoCommitEnabled;
		java.util.List result;
		
		// enableAutoCommit will just set autocommit to true and return true if there is no 
		// active transaction. Else, it will return false.
		autoCommitEnabled = enableAutoCommit(useExternalTxManager);
			    
		weHaveStartedANewTrans = false; // default
		if(!autoCommitEnabled)
			weHaveStartedANewTrans = startTransaction(useExternalTxManager);
			
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:SQLQuery, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		if (debugLevel <= 1)
			JXUtilities.debugMessage(1, debugLevel, "contextId=" + contextId + ":SQLQuery=" + sqlQuery);

		transFailed = false;	    
	    try {
	    		JDXSql s = new JDXSql(connectionContext, debugLevel);
		    result = s.executeQuery(sqlQuery, resultSetLimit, options);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , sqlQuery);
	    } catch (Exception ge) {
		    	transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
	    	 try {
	    		 if(autoCommitEnabled)
	 	    		    resumeTransaction(transFailed , useExternalTxManager);
	    		 else
		    		  endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager );	    
	 	    } catch (JDXSQLException jdxe) {
	 	    		throw jdxe;
				}
	 	}
		return result;

	}// end SQLQuery(..)
	
	 /*********************************************************************
	   ******************************* Methods for executing Stored Procedures ***
	  *********************************************************************/
	// Executes a stored procedure.
	public java.util.List storedProc(String storedProcedureName, java.util.List inputParamValues,
			                     long resultSetLimit, long options, java.util.List joinPlanAndOtherOptions)
	                                 throws RemoteException, JDXException
    {
		closeStreamingQuery();
		
		boolean useExternalTxManager = (this.useExternalTxManager ||
                JDXSImpl.externalTxManager(options));

		boolean transFailed, weHaveStartedANewTrans;
		java.util.List result;
		
		// Stored procedures never take the autocommit path; they begin or join a transaction that
		// endOperation commits only when it was begun here.
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);
		
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:storedProc, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);
		
		if (debugLevel <= 1)
			JXUtilities.debugMessage(1,debugLevel,"contextId=" + contextId + ":storedProc=" + storedProcedureName);
		
		transFailed = false;	    
	    try {			
				JDXSP spr = new JDXSP(connectionContext, debugLevel);
				spr.setupPlan(options, joinPlanAndOtherOptions);
				result = spr.executeSP(storedProcedureName, inputParamValues, resultSetLimit);
	    } catch (SQLException sqle) {
	    		transFailed = true;
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
		    	transFailed = true;
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
			 try {
			      endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException jdxe)
			 {
			   throw jdxe;
			}
		}
	    
		return result;

	} // end storedProc(..)
	
	/*********************************************************************
	   ******************************* Method for getting sequence next value ***
	  *********************************************************************/
	public long getNextSequence(String seqName, long cacheSize) throws RemoteException, JDXException 
	{
		closeStreamingQuery();
		long result;
		
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:getNextSequence, id=" + contextId);

		
		// connCopy stays null until a context is obtained, so the finally block releases only a
		// context that was really taken, with false, whether or not the call succeeded;
		// connectionContext is not used.
		ConnectionContext connCopy = null;
	   
	    try 
	    {
	    	// A separate connection is used, outside of the current transaction.
	    		connCopy = databaseInfo.getAConnectionContext(userName, password);
		    	JDXSequence seq = new JDXSequence(connCopy, debugLevel);
		        result = seq.getNextSequence(seqName, cacheSize);
	    } catch (SQLException sqle) {
	    		JDXUtil.printSQLException(sqle);
	    		throw new JDXSQLException(sqle , null);
	    } catch (Exception ge) {
	    		JXUtilities.printRegularException(ge);
	    		throw new JDXException(ge.getMessage());
	    }
	    finally {
	    	try {
				 	if(connCopy != null)
		               databaseInfo.releaseAConnectionContext(connCopy, false);
		    }catch (SQLException sqle) {
		    	throw new JDXSQLException(sqle , null);
		    }
		}
	    
		return result;

	} // end getNextSequence(..)
	
	
    /*********************************************************************
  ******************************* Property Methods **********************
  *********************************************************************/
	public void closeDBConnection() throws RemoteException, JDXException
	{
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:closeDBConnection");

		// Only done when the database has free connections.
		if (databaseInfo.getNumFreeConnections() > 0)
		{
		    closeStreamingQuery();
			// acquireConnection makes sure a context is held, then releaseConnection(true) hands
			// it back whatever fineConnPooling says; with no free connections in the pool the call
			// does nothing.
			acquireConnection(isolationLevel);
			releaseConnection(true); 
		}

	}//end closeDBConnection

    /*
	 * Releases the connection held by this context.
	 */
	private void closeDatabase() throws RemoteException, JDXException
	{
		// Setting fineConnPooling to false lasts for the rest of this instance, so from now on
		// each releaseConnection call hands a held connection back.
		JXUtilities.debugMessage(2, debugLevel, "contextId=" + contextId + ":In closeDatabase  " );

		
		fineConnPooling = false; // release and make garbage collectible immediately.
		releaseConnection(useExternalTxManager);

	} // end closeDatabase

	/**
	 * Closes all database connection contexts.
	 * 
	 */
	public synchronized void closeAll() throws RemoteException, JDXException
	{
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:closeAll");

		if(closed)
			return;
		
		try
		{
			// Closing is left to databaseInfo; the connectionContext field of this instance is not
			// cleared here.
			databaseInfo.closeAll();
		}catch (SQLException sqle) {
			throw new JDXSQLException(sqle, null);
		}
	}//end closeAll

	/**
	 * Changes settings by numeric type code: 1 sets useExternalTxManager, 5 sets debugLevel, 6
	 * sets the log file name, 7 resets the log file. obj must have the matching class (Boolean,
	 * Integer, String) or the cast throws ClassCastException; type 7 ignores obj, and any other
	 * code is rejected.
	 */
	public void setValue(int type, Object obj) throws RemoteException, JDXException
	{
		if(type == 1)
		      useExternalTxManager = (((Boolean)obj).booleanValue());
		else if(type == 5)
		      debugLevel = ((Integer)obj).intValue();
		else if(type == 6)
		      JXUtilities.setLogFile((String)obj);
		else if(type == 7)
			JXUtilities.resetLogFile();
		else
			  throw new JDXException("Unknown objectType for setObject: " + type);
	}
	
	// Checks the java.sql.Connection object by invoking its isClosed() method.
	private boolean isDatabaseConnectionAlive() throws RemoteException, JDXException
	{
		// The check runs inside the usual transaction pattern, so it acquires a connection and, if
		// it begins a transaction, commits it in endOperation.
		closeStreamingQuery();
		
		boolean weHaveStartedANewTrans = false;
		boolean useExternalTxManager = this.useExternalTxManager;
		weHaveStartedANewTrans = startTransaction(useExternalTxManager);

		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:databaseConnectionAlive, weHaveStartedANewTrans= " 
                + weHaveStartedANewTrans);

		if (debugLevel <= 1)
			JXUtilities.debugMessage(1, debugLevel, "contextId=" + contextId);

		boolean transFailed;

		transFailed = false;	
		boolean isNotAlive = true;
		try
		{
			isNotAlive = connectionContext.connection.isClosed();
		} catch (SQLException sqle) {
			transFailed = true;
			JDXUtil.printSQLException(sqle);
			throw new JDXSQLException(sqle , null);
		} catch (Exception ge) {
			transFailed = true;
			JXUtilities.printRegularException(ge);
			throw new JDXException(ge.getMessage());
		}
		finally {
			 try {
			      endOperation(transFailed, weHaveStartedANewTrans, useExternalTxManager);
			 }
			 catch (JDXSQLException sqle)
			 {
				   throw sqle;
			}
		}
		
	    // isClosed reports the opposite of the returned value, so a closed connection gives false.
	    return !isNotAlive;
	}//end isDatabaseConnectionAlive	
	
	public Object getValue(int type) throws RemoteException, JDXException
	{
		// Reads values by type code: 1 the external-manager flag, 2 connection liveness, 3 and 4
		// connection counts from databaseInfo, 5 debugLevel, 6 the log file, 8 the average cache
		// hit ratio. Any error while checking liveness is returned as false instead of thrown.
		if(type == 1)
		      return Boolean.valueOf(useExternalTxManager);
		else if(type == 2)
		{
			try {
				 return Boolean.valueOf(isDatabaseConnectionAlive());
			} catch (Exception e) {
				   return Boolean.valueOf(false);
			}
		}
		else if(type == 3)
		      return Integer.valueOf(databaseInfo.getNumConnections());
		else if(type == 4)
		      return Integer.valueOf(databaseInfo.getNumFreeConnections());
		else if(type == 5)
		      return Integer.valueOf(debugLevel);
		else if(type == 6)
		      return JXUtilities.getLogFile();
		else if(type == 8)
			return databaseInfo.getAverageCacheHitRatio();
		else
			  throw new JDXException("Unknown objectType for getObject: " + type);
	}
	
	public Double getCacheHitRatio(String className)
                          throws RemoteException, JDXException
	{
		// Delegates to databaseInfo for one class, with no check of className here.
		return databaseInfo.getCacheHitRatio(className);
	}//end getCacheHitRatio 

  
 	public java.util.List xmlize(Object obj, long options, java.util.List joinPlanAndOtherOptions)
                          throws RemoteException, JDXException
	{
		// A null obj gives null; otherwise JDXXML is built from databaseInfo rather than a
		// connection, so no connection is acquired, no transaction is begun and any streaming
		// query stays open. Any error becomes a JDXException with its message.
		if(obj == null)
			return null;
		
		java.util.List result;
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "In JDXSImpl:xmlize");

		try {
			JDXXML jdxxml = new JDXXML(databaseInfo, debugLevel);
			jdxxml.setupPlan(options, joinPlanAndOtherOptions);
			result = jdxxml.xmlize(obj, true);
		} catch (Exception ge) {
			JXUtilities.printRegularException(ge);
			throw new JDXException(ge.getMessage());
		}
		return result;
	}// end xmlize
	
	public ClassInfo getClassInfo(String className)
		{
		     // Callers in this class treat a null result as a class with no configuration.
		     return databaseInfo.getClassInfo(className);
		}//end getClassInfo
         
 // Variables
 	Object session;
 	/**
 	 * Kept from the constructor; acquireConnection reads JDX_ORMFile from it for its error
 	 * message.
 	 */
 	Properties properties;
	String userName;
	String password;
 	/**
 	 * Set once in the constructor and used for connections, class metadata, caches and pool
 	 * figures.
 	 */
 	DatabaseInfo databaseInfo;
	/**
	 * The context currently held, or null; acquireConnection fills it, releaseConnection clears it
	 * after handing it back, and contexts found invalid are dropped by setting it to null.
	 */
	ConnectionContext connectionContext = null;

	/**
	 * While true, connections stay held between operations unless a release is forced with true;
	 * closeDatabase switches it off for good.
	 */
	boolean fineConnPooling = true;
	/**
	 * Instance default for the external manager; each call that takes options ORs in its own
	 * option bit.
	 */
	boolean useExternalTxManager = false;
	long contextId = 0;
	/**
	 * -1 means no level was set, so acquireConnection leaves the level of a new connection as it
	 * comes; setTransactionIsolation stores a level here.
	 */
	int isolationLevel = -1;
	int savedIsolationLevel = -1; // Only valid while xa_start has changed the isolation level.
	/**
	 * The streaming query kept open between calls, or null; while set, endOperation keeps the
	 * connection held.
	 */
	JDXQuery streamingQuery = null;	
	/**
	 * The default 5 skips the messages guarded by debugLevel == 0 or debugLevel <= 1; DEBUG_LEVEL
	 * or setValue type 5 change it.
	 */
	int debugLevel = 5;
	
	/**
	 * Filled from databaseInfo in the constructor and logged there.
	 */
	boolean ddlIgnoredInTransactions = false;
	//constants
	private static final String K_YES = "YES";
	boolean closed = false;
} // end class JDXSImpl
