/*
 * Implements a session that runs class-based queries, streaming fetches, inserts, updates,
 * deletes, raw SQL, stored procedures, sequences, cache eviction and XML output against one
 * database described by a DatabaseInfo. It also manages the JDBC connection and transaction around
 * each call. Most data operations follow the same bracket: obtain the ConnectionContext through
 * acquireConnection; then either switch it to auto-commit with enterAutoCommit or call
 * startTransaction to learn whether a new transaction was opened; delegate to a per-operation
 * worker such as JDXQuery or JDXInsert; and finally undo the bracket in a finally block with
 * beginManagedTransaction or finishOperation. The connectionContext field is the shared state. It
 * stays held between calls while coarse pooling is on or while a streaming query is parked in
 * streamingQuery, and otherwise goes back to the pool. The xa_ methods let a caller drive explicit
 * start, commit and rollback on that same held connection.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXServiceTX;
import com.zaltavo.jx.JXSessionUtilities;
import com.zaltavo.jx.JXUtilities;
import com.zaltavo.jx.XID;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

// JDXSImpl is the implementation class for the JDXS interface.
public class JDXSImpl implements JDXMetadataInfo, JDXS, JXServiceTX {
   /**
    * Declared as Object; the constructor stores its JXSessionUtilities argument here.
    */
   Object sessionUtils = null;
   /**
    * The constructor's jdxProperties, read for the pooling, external manager, debug level, user
    * and password keys.
    */
   java.util.Properties properties = null;
   /**
    * Passed unchanged, possibly null, to every getAConnectionContext call, both for the session
    * connection and for the borrowed one in getNextSequence.
    */
   String user;
   String password;
   
   /**
    * Chosen once in the constructor from the databases table; it supplies connections, class
    * metadata, cache control and connection counts.
    */
   com.zaltavo.jdx.DatabaseInfo databaseInfo = null;
   /**
    * Null whenever no connection is held. acquireConnection fills it; releaseConnection and the
    * invalid-connection error paths set it back to null.
    */
   ConnectionContext connectionContext = null;
   
   // boolean equivalent of JDX_FINE_CONN_POOLING config property:
   boolean coarseConnPooling = true; 
   
   // boolean representing whether JDX to use an external transaction manager:
   boolean useExternalTxManager = false;
   
   // Unique id of this JDXSImpl object for debugging:
   long contextId = 0;
   
   // Java isolation level desired by this context:
   int isolationLevel = -1;
   // isolationLevel at the beginning of the XA transaction
   int savedIsolationLevel = -1;
     
   // Using more than one streaming level isn't supported,
   // but we need to keep track of a streaming query waiting to be fetched
   // in case it needs to be implicitly closed.
   JDXQuery streamingQuery = null;
      
   /**
    * Threshold handed to every JXUtilities.debugMessage call. Many call sites only attempt their
    * message when this is 0, or at most 1, so those traces appear only at the lowest settings.
    * DEBUG_LEVEL or setValue(5, ...) overrides the default of 5.
    */
   int debugLevel = 5;
   
   // Whether the database ignores DDL statements during transactions:
   boolean ddlIgnoredInTransactions = false;
   
   /**
    * closeAll returns without doing anything when this is true.
    */
   boolean closed = false;
   
   /**
    * Reads settings from jdxProperties, picks the DatabaseInfo, then obtains and possibly returns
    * one connection before setting up the cache. A failure in that last stage is printed and
    * rethrown as a JDXException carrying only the original message.
    */
   public JDXSImpl(JXSessionUtilities sessionUtils, java.util.Properties jdxProperties, java.util.Hashtable databases, long sessionId)
      throws SQLException, ClassNotFoundException, Exception,
   	  IllegalAccessException, InstantiationException {
      // Runs only when sessionId is an exact multiple of five, for example 0, 10 or -5, but not
      // 12.
      if (sessionId%5 == 0) com.zaltavo.jdx.JDXUtil.check_lic_expired();

      this.sessionUtils = sessionUtils;
      this.properties = jdxProperties;
      String value;

      // Only the value YES, in any letter case, turns coarse pooling off. An absent or different
      // value leaves it on, so releaseConnection(false) keeps the connection with this session.
      value = properties.getProperty("JDX_FINE_CONN_POOLING");
      if ((value != null) && value.equalsIgnoreCase("YES")) {
         coarseConnPooling = false;
      }
      
      // Same YES test as above. The result is a session-wide default that each operation combines
      // with the flag bit checked by externalTxManager.
      value = properties.getProperty("JDX_USE_EXTERNAL_TX_MANAGER");
      if ((value != null) && value.equalsIgnoreCase("YES")) {
         useExternalTxManager = true;
      }
            
      // Now get the debug level, if it has been specified:
      value = jdxProperties.getProperty("DEBUG_LEVEL");
      // This parse sits outside the try block, so a non-numeric DEBUG_LEVEL makes the constructor
      // throw NumberFormatException directly.
      if(value != null) debugLevel = (new Integer(value)).intValue();      
      JXUtilities.debugMessage(5, debugLevel,
         "JDX Version: 01.0 beta 2 (for Android)");
      String threadId = java.lang.Thread.currentThread().getName();
      JXUtilities.debugMessage(0, debugLevel,
         "Current thread ID: " + threadId);   
         
      // Missing keys leave user or password null; no check is made here.
      user = properties.getProperty("user");
      password = properties.getProperty("password");

      // The password is left out of the logged properties.
      Properties loggedProperties = (Properties) jdxProperties.clone();
      loggedProperties.remove("password");
      JXUtilities.debugMessage(1, debugLevel,
         "jdxProperties = " + loggedProperties);
           
      // Find the DatabaseInfo corresponding to these jdxProperties.
      databaseInfo = sessionUtils.getDatabases().getDatabase(properties, databases);

      ddlIgnoredInTransactions = databaseInfo.getDDLIgnoredInTransactions();
      JXUtilities.debugMessage(0, debugLevel, 
         "DDLIgnoredInTransactions: " + (ddlIgnoredInTransactions ? "true" : "false"));
      // The session id doubles as the context id printed in debug messages.
      contextId = sessionId;

      try {
         // isolationLevel is still -1 at this point, so acquireConnection skips its a(...) call.
         // With coarse pooling on and no external manager, the release below returns early and the
         // connection stays held; otherwise it goes straight back to the pool.
         acquireConnection(isolationLevel);
         releaseConnection(useExternalTxManager);

         // Cache setup receives this session object and runs only after a connection has been
         // obtained successfully.
         databaseInfo.setupCache(this);
      } catch (Exception e) {
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      }
   }

   /**
    * A failure inside a(...) leaves connectionContext set to the new context, so the next call
    * sees it as already held and does not retry a(...).
    */
   private void acquireConnection(int isolationLevel) throws JDXSQLException {
      // acquireConnection is called to ensure that we have a connection ready for use.
      // It first checks whether an earlier call acquired one, and if so, there's nothing to do.
      // Otherwise, it gets one from the DatabaseInfo object corresponding to this JDXSImpl object.
      // It sets the required Java isolation level only if acquired a new ConnectionContext.
      try {
         if (connectionContext != null) { // There is already a connection ready for us
            return;
         } else { // Otherwise we need to acquire a new connection
            connectionContext = databaseInfo.getAConnectionContext(user, password);
            if (isolationLevel == -1) {// No need to set isolation level in the connection
               return;
            }
            connectionContext.a(isolationLevel);
         }
      } catch (java.sql.SQLException e) {
         com.zaltavo.jdx.JDXUtil.printSQLException(e);
         throw new JDXSQLException(e, null);
      }
   }

   /**
    * Example: with coarse pooling on, external=false returns early and keeps the connection, while
    * external=true hands it back with that flag. With coarse pooling off, every call with a held
    * connection hands it back. Nulling the field only follows a successful release; if release
    * throws, the field still points at the context.
    */
   private void releaseConnection(boolean external) throws JDXSQLException {
      // Releases a connection that was acquired earlier.
      if ((!external && coarseConnPooling) ||
         (connectionContext == null)) { // nothing to do
         return;
      }
      try {
         databaseInfo.releaseAConnectionContext(connectionContext, external);
      } catch (java.sql.SQLException e) {
         com.zaltavo.jdx.JDXUtil.printSQLException(e);
         throw new JDXSQLException(e, null);
      }
      connectionContext = null;
   }

   /**
    * Callers store the result of b as theyHaveStartedANewTrans and later pass it to
    * finishOperation, which commits only when it is true. acquireConnection either leaves a
    * context in the field or throws, so b is never reached with the field null.
    */
   private boolean startTransaction(boolean externalTxManager) throws JDXSQLException {
      // This method should be called only if you want to ensure that
      // a JDBC transaction really gets started for the JDXSImpl object.
      acquireConnection(isolationLevel);
      return connectionContext.b(externalTxManager);
   }

   /**
    * Three steps run in order: the error path, the commit path when this call opened the
    * transaction, then a release unless a streaming query still needs the connection. Example: no
    * error, theyHaveStartedANewTrans=false, externalTransaction=false changes nothing, and the
    * connection stays held.
    */
   private void finishOperation(boolean sqlexception, boolean theyHaveStartedANewTrans, boolean externalTransaction) throws JDXSQLException {
      try {
         // The error path also runs for a transaction this call did not open, whenever i() returns
         // true.
         if (sqlexception && (theyHaveStartedANewTrans || connectionContext.i())) {
            // There was an error, so roll the transaction back.
            // An invalid connection context is simply dropped.
            if (!databaseInfo.isConnectionContextValid(connectionContext)) {
               // Returning here skips the release step too. The dropped context is only nulled in
               // the field, not passed to releaseAConnectionContext.
               connectionContext = null;
               return;
            }
            if (!connectionContext.i()) connectionContext.h();
         } else if (theyHaveStartedANewTrans) {
            // There was no error, but we started a new transaction so commit it.
            connectionContext.g();
         }
         // The parked streamingQuery wraps this same connectionContext, so releasing here would
         // leave the later queryFetch or queryClose without its connection, even after a commit.
         if (streamingQuery != null) {
            // A streaming query result is being fetched, so do nothing.
            return;
         } else if (theyHaveStartedANewTrans || externalTransaction) {
            // These cases are necessary only if
            // (i) a new transaction got started for the operation. Now it is completed.
            // (ii) externalTransaction=true --- then nothing really changed but
            // releaseConnection still needs to be called.
            releaseConnection(externalTransaction);
         }
      } catch (java.sql.SQLException se) {
         // SQL failures from the commit, rollback or release calls are rewrapped without being
         // printed here.
         throw new JDXSQLException(se, null);
      }
   }

   /**
    * The result decides the caller's cleanup. true means the caller skips startTransaction and
    * later calls beginManagedTransaction; false means it calls startTransaction and later
    * finishOperation. With an external manager the connection is not even acquired here; when f()
    * returns true nothing is changed.
    */
   private boolean enterAutoCommit(boolean externalTxManager) throws JDXException {
      // Returns true if autoCommit mode was switched on here.
      if (externalTxManager) {
         return false;
      }
      acquireConnection(isolationLevel);
      if (connectionContext.f()) { // In autoCommit mode, nothing more to do
         return false;
      } else {
         try {
            // An exception from switching is passed on to the caller, so the operation does not
            // run.
            setAutoCommit(true);
         } catch (JDXException e) {
            throw e;
         }
         return true;
      }
   }

   /**
    * Undoes enterAutoCommit. Callers reach it only when enterAutoCommit returned true, which needs
    * externalTxManager=false, so the release below is releaseConnection(false) and keeps the
    * connection under coarse pooling. After an error on a connection that DatabaseInfo reports
    * invalid, the field is simply nulled, with no setAutoCommit and no release.
    */
   private void beginManagedTransaction(boolean exception,
      boolean externalTxManager) throws JDXException {
      // If !externalTxManager, then reset autoCommit and release the connection.
      // Otherwise simply return.
      if (externalTxManager) {
         return;
      }
      if (exception && !databaseInfo.isConnectionContextValid(connectionContext)) {
         connectionContext = null;
         return;
      }
      setAutoCommit(false);
      releaseConnection(externalTxManager);
   }

   /**
    * Tests bit 0x2000 of flags. Example: 0x2200 gives true; 0x0200 gives false.
    */
   public static boolean externalTxManager(long flags) {
      return ((0x2000L & flags) != 0);
   }

   /**
    * Most operations call this first so a parked stream is closed before new work starts.
    * Exceptions from queryClose are printed and swallowed, so the caller's operation goes ahead.
    * If queryClose fails before its own reset, streamingQuery stays set.
    */
   private void closeStreamingQuery() {
      try {
         if (streamingQuery == null) {
            return;
         }
         queryClose();
      } catch (Exception e) {
         JXUtilities.printRegularException(e);
      }
   }

   /**
    * Only logs; returns 0 whatever the arguments.
    */
   public int xa_open(String xa_info, int rmid, long flags) {
      JXUtilities.debugMessage(0, debugLevel,
         "In JDXSImpl:xa_open, id=" + contextId);
      return 0;
   }

   public int xa_close(String xa_info, int rmid, long flags) throws Exception {
      JXUtilities.debugMessage(0, debugLevel,
         "In JDXSImpl:xa_close, id=" + contextId);
      // The stream is closed first so that its connection can be released below.
      closeStreamingQuery();
      JXUtilities.debugMessage(2, debugLevel,
         "contextId=" + contextId + ":In closeDatabase  ");
      // Turns coarse pooling off for the rest of this object's life; nothing else sets it back to
      // true. From here on every releaseConnection call with a held connection returns it to the
      // pool.
      coarseConnPooling = false;
      releaseConnection(useExternalTxManager);
      return 0;
   }

   /**
    * Explicit transaction start for callers that manage transactions through this object. It is
    * refused outright when the session uses an external manager, and a parked stream is closed
    * first.
    */
   public int xa_start(XID xid, int rmid, long flags) throws Exception {
      closeStreamingQuery();
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:xa_start, id=" + contextId);
      }

      if (useExternalTxManager) {
         throw new JDXException("JDXException: Illegal to start a transaction with " +
            "JX/JDX when using an external transaction manager");
      }

      acquireConnection(isolationLevel);
      
      // Tests bit 4 of flags. Example: flags 5 takes this branch, flags 8 does not. The value from
      // j() is saved so that xa_commit or xa_rollback can pass it back to a afterwards.
      if ((4L & flags) != 0) {
      	savedIsolationLevel = connectionContext.j();
      	connectionContext.a(java.sql.Connection.TRANSACTION_READ_COMMITTED);
      }
      
      boolean extTransaction = false;
      // b(false) returning false leads to the exception below; the connection remains held either
      // way.
      if (connectionContext.b(extTransaction)) return 0;
      throw new Exception("Exception: A transaction is already in progress");
   }

   /**
    * Only closes a parked stream; nothing is prepared and 0 is returned.
    */
   public int xa_prepare(XID xid, int rmid, long flags) throws Exception {
      closeStreamingQuery();

      return 0;
   }

   /**
    * Returns 0 unconditionally.
    */
   public int xa_end(XID xid, int rmid, long flags) {
      return 0;
   }

   /**
    * Requires a held connection. The result of g decides between returning 0 and throwing. On an
    * SQL failure, a connection that DatabaseInfo reports invalid is dropped before the rethrow.
    */
   public int xa_commit(XID xid, int rmid, long flags) throws Exception {
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:xa_commit, id=" + contextId);
      }
      closeStreamingQuery();
      // A null field means nothing is held, for example after xa_close released the connection
      // under fine pooling.
      if (connectionContext == null) {
         throw new Exception("Exception: No transaction in progress");
      }

      boolean returnValue = false;
      try {
         returnValue = connectionContext.g();
      } catch (java.sql.SQLException e) {
         com.zaltavo.jdx.JDXUtil.printSQLException(e);
         if (!databaseInfo.isConnectionContextValid(connectionContext)) {
            connectionContext = null;
         }
         throw new JDXSQLException(e, null);
      }
      // -1 is the nothing-saved marker. Resetting it stops a later commit or rollback from
      // restoring the level a second time.
      if (savedIsolationLevel != -1) {
      	connectionContext.a(savedIsolationLevel);
      	savedIsolationLevel = -1;
      }
      // With coarse pooling on, this returns early and the connection stays held for the next
      // call.
      releaseConnection(false);

      // A false from g still goes through the restore and release above before the exception is
      // thrown.
      if (returnValue) return 0;
      throw new Exception("Exception: No transaction in progress");
   }

   /**
    * Mirror of xa_commit with h in place of g: same null check, same invalid-connection handling,
    * same isolation restore and release order.
    */
   public int xa_rollback(XID xid, int rmid, long flags) throws Exception {
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:xa_rollback, id=" + contextId);
      }
      closeStreamingQuery();
      if (connectionContext == null) {
         throw new Exception("Exception: No transaction in progress");
      }

      boolean returnValue = false;
      try {
         returnValue = connectionContext.h();
      } catch (java.sql.SQLException e) {
         com.zaltavo.jdx.JDXUtil.printSQLException(e);
         if (!databaseInfo.isConnectionContextValid(connectionContext)) {
            connectionContext = null;
         }
         throw new JDXSQLException(e, null);
      }
      if (savedIsolationLevel != -1) {
      	connectionContext.a(savedIsolationLevel);
      	savedIsolationLevel = -1;
      }
      releaseConnection(false);

      if (returnValue) return 0;
      throw new Exception("Exception: No transaction in progress");
   }

   /**
    * Leaves the xids array untouched and reports 0.
    */
   public int xa_recover(XID[] xids, long count, int rmid, long flags) {
      // Fall through --- nothing needs to be done
      return 0;
   }

   /**
    * Needs connectionContext to be held; a null field ends in NullPointerException. Within this
    * class it is called only after acquireConnection. SQL failures are printed and wrapped.
    */
   public void setAutoCommit(boolean autoCommit) throws JDXException {
      try {
         connectionContext.c(autoCommit);
      } catch (java.sql.SQLException e) {
         com.zaltavo.jdx.JDXUtil.printSQLException(e);
         throw new JDXSQLException(e, null);
      }
   }

   // Implementations of other public methods follow here.
   public String getDBVersion() throws JDXException {
      // No connection bracket here; the version comes straight from DatabaseInfo once any parked
      // stream is closed.
      closeStreamingQuery();
      JXUtilities.log("(c)1997-2015 Example Vendor. All rights reserved");
      return databaseInfo.getDBVersion();
   }

   /**
    * A streaming request needs a transaction that is already open. If startTransaction reports it
    * opened a new one, the call fails unless it is external. Only a successful streaming query is
    * parked, and it is parked before the cleanup call so finishOperation sees it and keeps the
    * connection.
    */
   public List query(String targetClassName, String conditionString,
      long maxRows, long flags, List inplan) throws JDXException {
      closeStreamingQuery();
      // External handling applies when either the session setting or bit 0x2000 in this call's
      // flags says so.
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean autoCommitMode = enterAutoCommit(externalTransaction);

      boolean theyHaveStartedANewTrans = false;
      if (!autoCommitMode) {
         theyHaveStartedANewTrans = startTransaction(externalTransaction);
      }
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:query, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      boolean streaming = JDXQuery.streamingFlagSet(flags);
      JDXQuery q = null;
      List retResult = null;
      try {
         // Example: external=false, streaming set, startTransaction returned true leads to the
         // exception, which is caught below, marks allOK false and makes finishOperation roll back
         // the transaction this call just opened.
         if (!externalTransaction && streaming && theyHaveStartedANewTrans) {
            throw new Exception("A transaction must be in progress for a streaming operation");
         }

         /* This newly created JDXQuery object wraps the connectionContext and carries out all its operations:*/
         q = new JDXQuery(connectionContext, debugLevel);
         // Each call builds a fresh JDXQuery around the current connectionContext and applies this
         // call's flags and plan before running it.
         q.setupPlan(flags, inplan);

         retResult = q.query(targetClassName, conditionString, maxRows);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         // SQLExceptions keep their original exception inside JDXSQLException. Any other
         // exception, including the streaming check above, becomes a JDXException with only its
         // message.
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         // On failure streamingQuery keeps its prior value, normally null because
         // closeStreamingQuery ran at the start.
         if (allOK && streaming) {
            // Save the query object to carry out the remaining actions such
            // as next and queryClose
            streamingQuery = q;
         }
         // The cleanup matches the path chosen at the start: auto-commit is undone, or the
         // transaction is finished and the connection possibly released.
         if (autoCommitMode) beginManagedTransaction(!allOK, externalTransaction);
         else finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:query, returning, id=" + contextId);
      }
      return retResult;
   }

   /**
    * Continues a stream parked by query or access. No auto-commit path and no closeStreamingQuery
    * here. The check below demands that a transaction already be open. Afterwards finishOperation
    * still sees streamingQuery set and keeps the connection.
    */
   public List queryFetch(long maxRows, long flags, List inplan) throws JDXException {
      if (streamingQuery == null) {
         throw new JDXException("JDX Error: No query in progress");
      }
      // Same rule as in query: the session setting or bit 0x2000 of this call's flags makes the
      // handling external.
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:queryFetch, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      List retResult = null;
      try {
         // When startTransaction had to open a new one, the stream's transaction is gone. The
         // caught exception then rolls that new one back in finishOperation.
         if (!externalTransaction && theyHaveStartedANewTrans) {
            throw new Exception("A transaction must be in progress for a streaming query");
         }

         // Each fetch may replace the plan for this batch before the next maxRows rows are read.
         streamingQuery.updatePlan(flags, inplan);
         retResult = streamingQuery.queryFetch(maxRows);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:queryFetch, returning, id=" + contextId);
      }
      return retResult;
   }

   /**
    * Ends a parked stream. No flags are taken, so only the session setting can make the handling
    * external.
    */
   public void queryClose() throws JDXException {
      if (streamingQuery == null) {
         throw new JDXException("JDX Error: No query in progress");
      }
      boolean externalTransaction = useExternalTxManager;

      // The opened-transaction result is checked below; the stream must still have its transaction
      // open.
      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:queryClose, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      try {
         // As in queryFetch, having to open a new transaction means the stream's transaction is
         // gone, so the close is refused.
         if (!externalTransaction && theyHaveStartedANewTrans) {
            throw new Exception("A transaction must be in progress for a streaming operation");
         }

         streamingQuery.queryClose();
         // Cleared only after the worker closes successfully. finishOperation then sees no stream;
         // since theyHaveStartedANewTrans is false here, it releases only under external handling.
         // Example: useExternalTxManager=false keeps the connection held after the close.
         streamingQuery = null;
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
      return;
   }

   // Method to return a list of query results --- each of type className from a graph rooted in the object pk.
   public List access(Object pk, String className, long maxRows,
      long flags, List inplan) throws JDXException {
      // Unlike query, this does not close a parked stream first. A second streaming request while
      // one is parked is instead rejected by the check below.
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean autoCommitMode = enterAutoCommit(externalTransaction);
      
      boolean theyHaveStartedANewTrans = false;
      if (!autoCommitMode) theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:access, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      boolean streaming = JDXQuery.streamingFlagSet(flags);
      JDXQuery q = null;
      List retResult = null;
      try {
         if (!externalTransaction && streaming && theyHaveStartedANewTrans) {
            throw new Exception("A transaction must be in progress for a streaming operation");
         }
         // Non-streaming calls may still run while a stream is parked; they share its connection.
         if (streaming && streamingQuery != null) {
            throw new JDXException("JDX Error: A top-level streaming is already in progress");
         }

         /* This newly created JDXQuery object wraps the connectionContext and carries out all its operations.*/
         q = new JDXQuery(connectionContext, debugLevel);
         q.setupPlan(flags, inplan);

         // The graph walk starts at pk and collects objects of className, capped by maxRows, using
         // the plan set up above.
         retResult = q.access(pk, className, maxRows);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         // Here streamingQuery is assigned before finishOperation runs, so finishOperation sees
         // the pending streaming query and keeps the connection.
         if (allOK && streaming) {
            // Save the query object to carry out the remaining actions such as next and queryClose
            streamingQuery = q;
         }
         if (autoCommitMode) beginManagedTransaction(!allOK, externalTransaction);
         else finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:access, returning, id=" + contextId);
      }
      return retResult;
   }

   // Method to return query result of type className that has primary key values specified by oid
   public Object getObjectById(Object oid, boolean vklist, long flags, List inplan) throws JDXException {
      // The message builds a throwaway ObjectId only to read its class name.
      if (!(oid instanceof com.zaltavo.jdx.ObjectId)) {
         throw new JDXException("oid must be of the class " +
            (new ObjectId()).getClassName());
      }
      // The key values and class name come from the ObjectId. The class must be configured and the
      // key map non-empty before any query runs.
      ObjectId pk = (ObjectId)oid;
      String className = pk.getClassName();
      TreeMap keyValuesMap = pk.getKeyValues();

      if (databaseInfo.getClassInfo(className) == null) {
         throw new JDXException("objectId specified for a non-configured class " + className);
      }
      if ((keyValuesMap == null) || (keyValuesMap.size() == 0)) {
         throw new JDXException("HashMap for primary key values cannot be null or empty");
      }

      List generatedInplan = null;
      // Copying means the instruction added below never changes the caller's list; a null inplan
      // simply starts an empty one.
      if (inplan == null) {
         generatedInplan = new ArrayList();
      } else { // make a copy
         generatedInplan = new ArrayList(inplan);
      }
      // add a predicate specifying that its where clause is defined in terms of oid
      List objectIdInstruction = new ArrayList();
      List objectIdValList = new ArrayList();
      objectIdValList.add(oid);
      // Each plan instruction is a two-element list: the keyword, then a list of values, here
      // holding just the oid.
      objectIdInstruction.add(OBJECTID);
      objectIdInstruction.add(objectIdValList);
      generatedInplan.add(objectIdInstruction);

      // Sets bit 0x200 only if it is clear. Example: 0x2000 becomes 0x2200, while 0x2200 is left
      // as it is. An unconditional += on 0x200 would give 0x400, a different bit.
      if ((flags & 0x200L) == 0) {
         flags += 0x200L;
      }

      // The class name from the ObjectId is the query target. There is no condition string and
      // maxRows is 1, so at most one object comes back; an empty result gives null.
      List result = query(className, null, 1, flags, generatedInplan);
      if (result.size() > 0) {
         return result.get(0);
      }
      return null;
   }

   // Method to return ObjectId of the supplied object
   public Object getObjectId(Object pObject) throws JDXException {
      if (pObject == null) {
         throw new JDXException("Can't get objectId for a null object");
      }
      // The lookup uses the object's runtime class name, so the concrete class itself must be
      // configured.
      String className = pObject.getClass().getName();
      ClassInfo classInfo = databaseInfo.getClassInfo(className);
      if (classInfo == null) {
         throw new JDXException("Can't get objectId for a non-configured class " +
            className);
      }
      // Key extraction is left to the class's ClassInfo.
      return classInfo.getObjectId(pObject);
   }

   // The refresh method updates the contents of the supplied object "anObject"
   // by fetching its values from the database again.
   public Object refresh(Object anObject, long flags,
      List toplan) throws JDXException {
         
      // First get the object id for anObject
      ObjectId objectId = (ObjectId)getObjectId(anObject);
      
      // getObjectId above has already rejected null and unconfigured objects, so anObject is
      // non-null here. The copy keeps the caller's toplan unchanged.
      List generatedInplan = null;
      if (toplan == null) {
         generatedInplan = new ArrayList();
      } else { // make a copy
         generatedInplan = new ArrayList(toplan);
      }
      // add a predicate specifying that its where clause is defined in terms of oid
      List objectIdInstruction = new ArrayList();
      List objectIdValList = new ArrayList();
      objectIdValList.add(objectId);
      objectIdInstruction.add(OBJECTID);
      objectIdInstruction.add(objectIdValList);
      generatedInplan.add(objectIdInstruction);

      // Same guarded OR as in getObjectById: bit 0x200 is added only when clear.
      if ((flags & 0x200L) == 0) {
         flags += 0x200L;
      }

      // Add an EXISTING_OBJECT predicate carrying anObject itself.
      List NAIdInstruction = new ArrayList();
      // The second instruction passes anObject itself under EXISTING_OBJECT, next to the OBJECTID
      // instruction.
      List NAIdValList = new ArrayList();
      NAIdValList.add(anObject);
      NAIdInstruction.add(JDXS.EXISTING_OBJECT);
      NAIdInstruction.add(NAIdValList);
      generatedInplan.add(NAIdInstruction);
      // Bit 0x1000 is added only when clear. Example: 0x200 becomes 0x1200.
      if ((flags & 0x1000L) == 0) {
        flags += 0x1000L;
      }

      // Now query again
      List result = query(anObject.getClass().getName(), null, 1, flags, generatedInplan);
      // The first row is returned, or null if the re-query found nothing.
      if (result.size() > 0) {
         return result.get(0);
      }
      return null;
   }
   
   // Evicts the specified object from cache
   public void evict(Object anObject) throws JDXException {
      // Null is rejected here, whereas the collection overload accepts a null collection.
      if (anObject == null) {
         throw new JDXException("Can't evict a null object");
      }
      // Looked up by runtime class name, as in getObjectId.
      String className = anObject.getClass().getName();
      ClassInfo classInfo = databaseInfo.getClassInfo(className);
      if (classInfo == null) {
         throw new JDXException("Can't evict an object of a non-configured class " +
            className);
      }
      classInfo.evictFromCache(anObject);
   }
   
   // Evicts the specified collection of objects from cache
   public void evict(Collection objs) throws JDXException {
      // A null collection is a no-op. A null element makes the single-object evict throw partway,
      // and objects before it stay evicted.
      if (objs == null) {
         return;
      }
      
      for (Object o : objs) {
      	evict(o);
      }  
   }
   
   // Clears the cache for a class
   public void evictAll(String className) throws JDXException {
      // Clears only the named class's cache. An unconfigured class name is an error rather than a
      // no-op.
      if (className == null) {
         throw new JDXException("className can't be null for evictAll() method");
      }
      ClassInfo classInfo = databaseInfo.getClassInfo(className);
      if (classInfo == null) {
         throw new JDXException("Can't evictAll for a non-configured class " +
            className);
      }
      classInfo.clearCache();
   }
   
   // Clears the entire cache
   public void evictAll() throws JDXException {
      // Clears the cache across the whole DatabaseInfo with no class check.
      databaseInfo.clearCache();
   }
   
   // Define a named query
   public void defineNamedQuery(String queryName, String namedqueryClassName,
      String queryString) throws JDXException {
      // Blank means empty after trim, so "  " is rejected like null. queryString itself is not
      // checked here.
      if ((queryName == null) || (queryName.trim().length() == 0) ||
         (namedqueryClassName == null) || (namedqueryClassName.trim().length() == 0)) {
         throw new JDXException("queryName or className cannot be null or blank when defining a named query");
      }
      ClassInfo classInfo = databaseInfo.getClassInfo(namedqueryClassName);
      if (classInfo == null) {
         throw new JDXException("Can't define a named query for a non-configured class " +
            namedqueryClassName);
      }
      try {
         // Errors from the ClassInfo are printed and rethrown with only their message.
         classInfo.defineNamedQuery(queryName, queryString);
      } catch (Exception e) {
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      }
   } 
   
   // Execute a named query
   public List executeNamedQuery(String queryName, String namedquerySQLOrClassName,
      List queryParamaValues, long maxRows, long flags, List inplan) throws JDXException {
      // Runs through query, passing namedquerySQLOrClassName as query's target with a null
      // condition string.
      if ((queryName == null) || (queryName.trim().length() == 0) ||
         (namedquerySQLOrClassName == null) ||
         (namedquerySQLOrClassName.trim().length() == 0)) {
         throw new JDXException("queryName or className cannot be null or blank for executing a named query");
      }
      List retResult = null;
      Hashtable paramaValsAndQueryName = new Hashtable();
      paramaValsAndQueryName.put("QName", queryName);
      // Hashtable refuses null values, so a null queryParamaValues makes this put throw
      // NullPointerException before any query runs.
      paramaValsAndQueryName.put("paramaVals", queryParamaValues);

      List generatedInplan = null;
      if (inplan == null) {
         generatedInplan = new ArrayList();
      } else { // make a copy
         generatedInplan = new ArrayList(inplan);
      }
      // The parameter table travels as a single value under NAMEDQUERY_PARAMS_HASHTABLE in the
      // copied plan.
      List namedqueryParamsInstruction = new ArrayList();
      List namedqueryParamsValList = new ArrayList();
      namedqueryParamsValList.add(paramaValsAndQueryName);
      namedqueryParamsInstruction.add(NAMEDQUERY_PARAMS_HASHTABLE);
      namedqueryParamsInstruction.add(namedqueryParamsValList);

      generatedInplan.add(namedqueryParamsInstruction);

      // Bit 0x400 is added only when clear. Example: 0 becomes 0x400.
      if ((flags & 0x400L) == 0) {
         flags += 0x400L;
      }

      retResult = query(namedquerySQLOrClassName, null, maxRows, flags, generatedInplan);
      return retResult;
   }

   // Method to return an aggregate value
   public Object getAggregate(String className, String attribName, int aggregateType,
      String conditionString, long flags, List inplan) throws JDXException {
      // Same bracket as query, but it does not close a parked stream first and has no streaming
      // branch; a single value comes back.
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean autoCommitMode = enterAutoCommit(externalTransaction);
      boolean theyHaveStartedANewTrans = false;
      if (!autoCommitMode) theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:queryAggregate, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      Object retResult = null;
      try {
         JDXQuery q;
         // This newly created JDXQuery object wraps the connectionContext and carries out all its operations:
         q = new JDXQuery(connectionContext, debugLevel);
         q.setupPlan(flags, inplan);
         // The aggregate kind is passed through as the int aggregateType without checks here.
         retResult = q.getAggregate(className, attribName, aggregateType, conditionString);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         if (autoCommitMode) beginManagedTransaction(!allOK, externalTransaction);
         else finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
      return retResult;
   }

   public void insert(Object anObject, long flags, List inplan) throws JDXException {
      // A parked stream is closed before anything else. A null object then returns early without
      // acquiring a connection or opening a transaction.
      closeStreamingQuery();
      if (anObject == null) {
         return;
      }
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      // No auto-commit path for writes. A transaction opened here is committed or rolled back in
      // finishOperation.
      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:insert, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      try {
         JDXInsert ins;
         ins = new JDXInsert(connectionContext, debugLevel);
         ins.setupPlan(flags, inplan);
         // Passes true as the second argument of the worker's insert.
         ins.insert(anObject, true);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
   }

   /**
    * When bit 0x4000 of flags is set, a parked stream is left open. The update then runs on the
    * stream's connection, and finishOperation keeps that connection held because streamingQuery is
    * still set.
    */
   public void update(Object anObject, long flags, List inplan) throws JDXException {
      if ((flags & 0x4000L) == 0) {
         closeStreamingQuery();
      }
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:update, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      try {
         JDXUpdate upd;
         upd = new JDXUpdate(connectionContext, debugLevel);
         upd.setupPlan(flags, inplan);
         upd.update(anObject);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
   }

   /**
    * Set-based update of rows matching conditionString. Its flags go straight to the worker, and
    * no plan is set up; the worker's count is returned.
    */
   public long update2(String className, String conditionString,
      List updateList, long flags) throws JDXException {
      if ((flags & 0x4000L) == 0) {
         closeStreamingQuery();
      }
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:update2, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      long rowsUpdated = 0;
      try {
         JDXUpdate upd;
         upd = new JDXUpdate(connectionContext, debugLevel);
         rowsUpdated = upd.update2(className, conditionString, updateList, flags);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
      return rowsUpdated;
   }

   /**
    * Bit 0x8000 plays the same role for deletes that 0x4000 plays for updates: when set, a parked
    * stream stays open.
    */
   public void delete(Object anObject, long flags, List inplan) throws JDXException {
      if ((flags & 0x8000L) == 0) {
         closeStreamingQuery();
      }
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:delete, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      try {
         JDXDelete del;
         del = new JDXDelete(connectionContext, debugLevel);
         del.setupPlan(flags, inplan);
         del.delete(anObject);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
   }

   /**
    * Set-based delete that returns the worker's row count. It honours the same 0x8000 bit as
    * delete.
    */
   public long delete2(String className, String conditionString, long flags) throws JDXException {
      if ((flags & 0x8000L) == 0) {
         closeStreamingQuery();
      }
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:delete2, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }

      boolean allOK = true;
      long rowsDeleted = 0;
      try {
         JDXDelete del;
         del = new JDXDelete(connectionContext, debugLevel);
         // There is no plan argument, so the worker gets a null plan.
         del.setupPlan(flags, null);
         rowsDeleted = del.delete2(className, conditionString);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
      return rowsDeleted;
   }

   /**
    * The level goes to a held connection at once and is remembered for later acquisitions. If a
    * throws, isolationLevel keeps its old value. Without a held connection, the level is only
    * remembered.
    */
   public void setTransactionIsolation(int level) throws JDXException {
      closeStreamingQuery();

      try {
         if (connectionContext != null) {
            connectionContext.a(level);
         }
      } catch (java.sql.SQLException se) {
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, se.getMessage());
      }
      isolationLevel = level;
   }
   
   /**
    * Sources are tried in order: the held connection via j(), then the remembered level, then a
    * borrowed connection.
    */
   public int getTransactionIsolation() throws JDXException {
      if (connectionContext != null) {
         return connectionContext.j();	
      }  
      if (isolationLevel != -1) {
      	return isolationLevel;
      }
      
      // Otherwise, we need to get & release a connection to detect it.
	  acquireConnection(isolationLevel);
      // isolationLevel is -1 on this path, so the connection was acquired without a(...). Under
      // coarse pooling, releaseConnection(false) keeps it held afterwards.
      int level = connectionContext.j();
      releaseConnection(false);
      return level;	
   }

   /**
    * Runs a raw update statement. Flag bits 1 or 2 select auto-commit for just this call, through
    * c(true) and then c(false) in the finally block. Any other flags go through b like a normal
    * transaction. Example: flags 2 takes the first branch; flags 4 takes the second.
    */
   public long SQLStatement(String SQLStatement, long flags) throws JDXException {
      closeStreamingQuery();
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean changedAutoCommitMode = false;
      boolean theyHaveStartedANewTrans = false;
      boolean allOK = true;
      long retResult = 0;
      acquireConnection(isolationLevel);
      if (((flags & 2L) != 0) || ((flags & 1L) != 0)) {
         try {
            connectionContext.c(true);
            changedAutoCommitMode = true;
         } catch (java.sql.SQLException se) {
            com.zaltavo.jdx.JDXUtil.printSQLException(se);
            throw new JDXSQLException(se, null);
         }
      } else { // Not autocommit
         // In the auto-commit branch this stays false, so finishOperation commits nothing and
         // releases only under external handling.
         theyHaveStartedANewTrans = connectionContext.b(externalTransaction);
      }

      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:SQLStatement, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }
      if (debugLevel <= 1) {
         JXUtilities.debugMessage(1, debugLevel,
            "contextId=" + contextId + ":SQLStatement=" + SQLStatement);
      }
      try {
         JDXSql sql = new JDXSql(connectionContext, debugLevel);
         // The return inside try still runs the finally block before the value reaches the caller.
         retResult = sql.executeUpdate(SQLStatement, flags);
         return retResult;
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         // Unlike most operations, the statement text goes into the JDXSQLException.
         throw new JDXSQLException(se, SQLStatement);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         try {
            // c(false) runs before finishOperation. An SQL failure from either replaces any
            // exception already being thrown from the try block.
            if (changedAutoCommitMode) {
               connectionContext.c(false);
            }
            finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
         } catch (java.sql.SQLException ee) {
            throw new JDXSQLException(ee, null);
         }
      }
   }

   /**
    * Same bracket as query, with raw SQL and no streaming branch. The statement text is logged at
    * debug levels up to 1.
    */
   public List SQLQuery(String SQLStatement, long maxRows, long flags) throws JDXException {
      closeStreamingQuery();
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean autoCommitMode = enterAutoCommit(externalTransaction);
      boolean theyHaveStartedANewTrans = false;
      if (!autoCommitMode) theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:SQLQuery, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }
      if (debugLevel <= 1) {
         JXUtilities.debugMessage(1, debugLevel,
            "contextId=" + contextId + ":SQLQuery=" + SQLStatement);
      }

      boolean allOK = true;
      List retResult = null;
      try {
         JDXSql sql;
         sql = new JDXSql(connectionContext, debugLevel);
         retResult = sql.executeQuery(SQLStatement, maxRows, flags);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, SQLStatement);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         if (autoCommitMode) beginManagedTransaction(!allOK, externalTransaction);
         else finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }

      return retResult;
   }

   /**
    * Stored procedures always go through startTransaction, never the auto-commit path. The
    * procedure name is logged at debug levels up to 1.
    */
   public List storedProc(String storedProcName, List inputParams,
      long maxRows, long flags, List inplan) throws JDXException {
      closeStreamingQuery();
      boolean externalTransaction = useExternalTxManager || externalTxManager(flags);

      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:storedProc, weHaveStartedANewTrans= " + theyHaveStartedANewTrans);
      }
      if (debugLevel <= 1) {
         JXUtilities.debugMessage(1, debugLevel,
            "contextId=" + contextId + ":storedProc=" + storedProcName);
      }

      boolean allOK = true;
      List retResult = null;
      try {
         JDXSP sp;
         sp = new JDXSP(connectionContext, debugLevel);
         sp.setupPlan(flags, inplan);
         // Input parameters and the row cap go to the worker, and its result list is returned
         // unchanged.
         retResult = sp.executeSP(storedProcName, inputParams, maxRows);
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
      return retResult;
   }

   // The getNextSequence call uses a different connectionContext to "borrow" a new connection.
   public long getNextSequence(String sequenceName, long flags) throws JDXException {
      closeStreamingQuery();
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:getNextSequence, id=" + contextId);
      }

      ConnectionContext lconnectionContext = null;
      long retResult = 0;
      try {
         // A separate ConnectionContext from the pool, independent of the connectionContext field
         // and of anything it holds.
         lconnectionContext = databaseInfo.getAConnectionContext(user, password);
         JDXSequence seq = new JDXSequence(lconnectionContext, debugLevel);
         retResult = seq.getNextSequence(sequenceName, flags);
         return retResult;
      } catch (java.sql.SQLException se) {
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         // The borrowed context is returned with external=false whether the call succeeded or
         // failed. A failure here replaces the original exception.
         try {
            if (lconnectionContext != null) {
               databaseInfo.releaseAConnectionContext(lconnectionContext, false);
            }
         } catch (java.sql.SQLException ee) {
            throw new JDXSQLException(ee, null);
         }
      }
   }


   // closeDBConnection will close the database connection.
   public void closeDBConnection() throws JDXException {
      if (debugLevel == 0) {
        JXUtilities.debugMessage(0, debugLevel,
          "In JDXSImpl:closeDBConnection");
      }
      // Returns early when DatabaseInfo reports no free connections.
      if (databaseInfo.getNumFreeConnections() <= 0) return;
      
      // We reserve a connectionContext and release it with release(true):
      closeStreamingQuery();
      // Acquiring is a no-op if a connection is already held. Releasing with external=true gets
      // past the coarse-pooling early return in releaseConnection.
      acquireConnection(isolationLevel);
      releaseConnection(true);
   }
   
   // The closeAll method closes all database connections from the connection pool.

   public synchronized void closeAll() throws JDXException {
      if (debugLevel == 0) {
        JXUtilities.debugMessage(0, debugLevel,
          "In JDXSImpl:closeAll");
      }

      // This is the only read of the closed flag. When it is false, closing is left entirely to
      // DatabaseInfo.
      if (closed) {
         return;
      }
      try {
          databaseInfo.closeAll();
      } catch (java.sql.SQLException e) {
         throw new JDXSQLException(e, null);
      }
   }

   // Setter for various properties of the JDXSImpl object
   public void setValue(int type, Object object) throws JDXException {
      // Codes: 1 expects a Boolean, 5 an Integer, 6 a String log file name, and 7 resets the log
      // file while ignoring the object. A mismatched type throws ClassCastException; a null for 1
      // or 5 throws NullPointerException. Any other code throws JDXException.
      if (type == 1) {
         useExternalTxManager = ((Boolean)object).booleanValue();
      } else if (type == 5) {
         debugLevel = ((Integer)object).intValue();
      } else if (type == 6) {
         JXUtilities.setLogFile((String)object);
      } else if (type == 7) {
         JXUtilities.resetLogFile();
      } else {
         throw new JDXException("Unknown objectType for setObject: " + type);
      }
   }

   // isConnectionAlive returns true iff the specified connectionContext is alive.
   // It may be used like a ping.
   private boolean isConnectionAlive() throws JDXException {
      // Wrapped in the usual bracket, so the check may open and then commit a transaction. The
      // result is the negation of isClosed() on what l() returns.
      closeStreamingQuery();
      boolean externalTransaction = useExternalTxManager;

      boolean theyHaveStartedANewTrans = startTransaction(externalTransaction);
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:databaseConnectionAlive, weHaveStartedANewTrans= " +
            theyHaveStartedANewTrans);
      }
      if (debugLevel <= 1) {
         JXUtilities.debugMessage(1, debugLevel,
            "contextId=" + contextId);
      }

      boolean allOK = true;
      boolean retResult = false;
      try {
         retResult = !connectionContext.l().isClosed();
         return retResult;
      } catch (java.sql.SQLException se) {
         allOK = false;
         com.zaltavo.jdx.JDXUtil.printSQLException(se);
         throw new JDXSQLException(se, null);
      } catch (Exception e) {
         allOK = false;
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      } finally {
         finishOperation(!allOK, theyHaveStartedANewTrans, externalTransaction);
      }
   }

   // Getter for various properties of the JDXSImpl object
   public Object getValue(int type) throws JDXException {
      // Codes 1 to 6 and 8 are readable, and any other code throws. Code 7 is write-only. For code
      // 2 any exception from isConnectionAlive is swallowed and reported as false.
      if (type == 1) {
         return useExternalTxManager;
      } else if (type == 2) {
         try {
            return isConnectionAlive();
         } catch (Exception e) {
            return false;
         }
      } else if (type == 3) {
         return new Integer(databaseInfo.getNumConnections());
      } else if (type == 4) {
         return new Integer(databaseInfo.getNumFreeConnections());
      } else if (type == 5) {
         return new Integer(debugLevel);
      } else if (type == 6) {
         return JXUtilities.getLogFile();
      } else if (type == 8) {
         return databaseInfo.getAverageCacheHitRatio();
      } else {
         throw new JDXException("Unknown objectType for getObject: " + type);
      }
   }


   // Return the cache hit ratio for the specified class
   public Double getCacheHitRatio(String className) throws JDXException {
      // Delegates to DatabaseInfo with no check on className here.
      return databaseInfo.getCacheHitRatio(className);
   }
   
   // Method to return an XML results-set from a graph rooted in the supplied object, anObject.
   public List xmlize(Object anObject, long flags, List inplan) throws JDXException {
      // Returns null for a null object. The worker is built from databaseInfo, not
      // connectionContext, so this method opens no transaction and touches no held connection.
      if (anObject == null) {
         return null;
      }
      if (debugLevel == 0) {
         JXUtilities.debugMessage(0, debugLevel,
            "In JDXSImpl:xmlize");
      }
         
      try {
         JDXXML xml = new JDXXML(databaseInfo, debugLevel);
         xml.setupPlan(flags, inplan);
         return xml.xmlize(anObject, true);
      } catch (Exception e) {
         JXUtilities.printRegularException(e);
         throw new JDXException(e.getMessage());
      }
   }
   
   /**
    * A direct delegate. Other methods here treat a null from this lookup as an unconfigured class.
    */
   public ClassInfo getClassInfo(String className)
   {
     return databaseInfo.getClassInfo(className);
   }
}
