/*
 * Keeps a session of services created by open, each a JDXSImpl registered in a Hashtable under
 * itself, and fans transaction and close calls out to every registered service. The tx_begin call
 * creates one shared XID and starts it on each service; tx_commit and tx_rollback then pass that
 * same XID to each service and reset the state code. Services should be opened before tx_begin,
 * since only services registered at that moment are started. closeSession closes every service,
 * optionally their own databases, and the Databases object when this session created it. Session
 * options live in one map that open passes to each new service and that setValue and getValue read
 * and write.
 */
package com.zaltavo.jx;

import com.zaltavo.jdx.Databases;
import com.zaltavo.jdx.JDXSImpl;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class JXSessionImpl implements JXSession, JXSessionUtilities
{
  private Databases databases = null;
  /**
   * True only when the no-argument constructor created the Databases, so closeSession closes them
   * only in that case.
   */
  private boolean ownsDatabases = false;
  /**
   * Key and value are the same service object, so close can look up the handles that open
   * returned.
   */
  private Hashtable services = new Hashtable();
  private long sessionId = 0;  //default id is 0.

  private Hashtable sessionOptions = new Hashtable();

  private XID xid = null;
  /**
   * Holds 2 after construction, commit or rollback, and 1 after a tx_begin that started every
   * service.
   */
  private int txState = 2;  //inactive

  /**
   * Messages are logged at level 1 against this threshold; open can replace it through a
   * DEBUG_LEVEL property.
   */
  int debugLevel = 5;

  /**
   * Performs common initialization between constructors.
   */
  private void initialize(Databases db, long sessId)
  {
    JXUtilities.initCollections();

    this.databases = db;
    sessionId = sessId;
  } //initialize


  public JXSessionImpl(Databases db, long sessId)
  {
    initialize(db, sessId);
  } //constructor

  public JXSessionImpl()
  {
    ownsDatabases = true;
    // A session built this way gets id 1 rather than a caller-supplied id.
    initialize(new Databases(), 1);
  } //constructor

  public Hashtable getSessionOptions_()
  {
    return sessionOptions;
  }
  
  public void setSessionOptions_(Hashtable sessOptions)
  {
    // Only services opened after this call are constructed with the new map.
    sessionOptions = sessOptions;
  }
  
  public void setDebugLevel(int debugL)
  {
    debugLevel = debugL;
  }

  public Databases getDatabases()
  {
  	return databases;
  }

  /**
   * Exceptions from closeSession are printed and not passed on to the caller.
   */
  public void unreferenced()
  {
    JXUtilities.debugMessage(1, debugLevel,
      "In JXSessionImpl:unreferenced");
    try
    {
      closeSession();
    }
    catch(Exception e) {JXUtilities.printRegularException(e);}
  } //unreferenced

  public void closeSession() throws JXSessionException
  {
    closeSession(false);  //Don't close databases.
  } //closeSession

  public void closeSession(boolean alsoCloseDBs) throws JXSessionException
  {
    JXUtilities.debugMessage(1, debugLevel,
      "In JXSessionImpl:closeSession: ");

    JXServiceTX ss = null;
    Exception firstErr = null;

    try
    {
      // An exception from a service is kept and the loop goes on, so later services still close.
      // The first error is rethrown with only its message.
      for(Enumeration e = services.elements(); e.hasMoreElements();)
      {
        ss = (JXServiceTX)e.nextElement();
        try
        {
          closeService(ss);

          // If closeService throws, closeAll is skipped for that service and the error is kept.
          if(alsoCloseDBs)
            ((JDXSImpl)ss).closeAll();
        }
        catch(Exception ex)
        {
          if(firstErr == null)
            firstErr = ex;
        }
      }

      // Runs even when a service failed, but an exception here replaces any kept service error as
      // the one rethrown.
      if (ownsDatabases)
	  databases.closeAll();

      if(firstErr != null)
        throw firstErr;
    }
    catch(Exception e)
    {
      JXUtilities.printRegularException(e);
      // The caller gets only the message; the original exception type and stack appear only in the
      // printed output.
      throw new JXSessionException(e.getMessage());
    }
  } //closeSession

  public void closeService(JXServiceTX ss) throws JXSessionException
  {
    JXUtilities.debugMessage(1, debugLevel,
      "In JXSessionImpl:closeService: ");

    if(ss == null)
      throw new JXSessionException("In JXSessionImpl:closeService, a null service passed");

    try
    {
      // Uses the same arguments as xa_open in open; the service stays registered if closing
      // throws, because remove is never reached.
      ss.xa_close("xaInfo", 1, 0);
      services.remove(ss);
    }
    catch(Exception e)
    {
      JXUtilities.printRegularException(e);
      throw new JXSessionException(e.getMessage());
    }
  } //closeService

  /**
   * Returns a Vector with one handle, the new service, which is also the key close uses to find
   * it.
   */
  public Vector open(String jdxProperties) throws JXSessionException
  //JDX servers established for each db.
  {
    JDXSImpl jdxSImpl = null;

    Date d = new Date();
    Properties jdxProps;
    String sdl;

    try
    {
      jdxProps = JXUtilities.parseJDXProperties(jdxProperties);
      // For example, DEBUG_LEVEL=3 sets debugLevel to 3; a non-numeric value throws
      // NumberFormatException, which is rethrown as JXSessionException.
      if((sdl = jdxProps.getProperty("DEBUG_LEVEL")) != null)
        setDebugLevel(new Integer(sdl).intValue());

      JXUtilities.debugMessage(1, debugLevel,
        "Entering JXSession:open at " + d.toString());

      jdxSImpl = new JDXSImpl(this, jdxProps, sessionOptions, sessionId);
  
      jdxSImpl.xa_open("xaInfo", 1, 0);

      // Registered only after xa_open succeeds, so a service that fails to open is never closed by
      // closeSession.
      services.put(jdxSImpl, jdxSImpl);

      d = new Date();
      JXUtilities.debugMessage(1, debugLevel,
        "Leaving JXSession:open at " + d.toString());

      Vector serviceHandles = new Vector();  //Vector returned to client.
      serviceHandles.addElement(jdxSImpl);
      return serviceHandles;
    }
    catch(Exception e)
    {
      JXUtilities.printRegularException(e);
      throw new JXSessionException(e.getMessage());
    }
  } //open

  /**
   * Handles not found among the services are skipped; the first failing closeService ends the loop
   * and leaves later handles open.
   */
  public void close(Vector sHandles) throws JXSessionException    //JDX connections closed.
  {
    JXServiceTX cs = null;
    try
    {
      for(Enumeration e = sHandles.elements(); e.hasMoreElements();)
      {
        Object h = (Object)e.nextElement();
        cs = (JXServiceTX)services.get(h);
        if(cs == null)
          continue;

        closeService(cs);
      }
    }
    catch(Exception e)
    {
      JXUtilities.printRegularException(e);
      throw new JXSessionException(e.getMessage());
    }
  } //close

  public int tx_open() throws JXTransException
  {
    return 0;
  } //tx_open

  public int tx_close() throws JXTransException
  {
    return 0;
  } //tx_close

  public int tx_begin(long timeoutInt) throws JXTransException
  { 
    // A new XID replaces the old one on every call, whatever txState holds.
    xid = new XID(); 
    try
    {
      for(Enumeration e = services.elements(); e.hasMoreElements();)
      {
        JXServiceTX ss = (JXServiceTX)e.nextElement();
        // If one service fails here, earlier services stay started and txState keeps its previous
        // value.
        ss.xa_start(xid, 1, timeoutInt);
      }
      txState = 1;  //records transaction was begun.
    }
    catch(Exception e)
    {
      JXUtilities.printRegularException(e);
      throw new JXTransException(e.getMessage());
    }
    return 0;
  } //tx_begin(long)

  public int tx_begin() throws JXTransException
  {
    // Starts the transaction with a timeout of 0.
    return tx_begin(0);
  } //tx_begin()

  public int tx_commit() throws JXTransException
  {
    try
    {
      for(Enumeration e = services.elements(); e.hasMoreElements();)
      {
        JXServiceTX ss = (JXServiceTX)e.nextElement();
        // A failure part way leaves earlier services committed and txState unchanged.
        ss.xa_commit(xid, 1, 0);
      }

      txState = 2;
    }
    catch(Exception e)
    {
      JXUtilities.printRegularException(e);
      throw new JXTransException(e.getMessage());
    }
    return 0;
  } //tx_commit

  public int tx_rollback() throws JXTransException
  { 
    try
    {
      for(Enumeration e = services.elements(); e.hasMoreElements();)
      {
        JXServiceTX ss = (JXServiceTX)e.nextElement();
        ss.xa_rollback(xid, 1, 0);
      }
      txState = 2;
    }
    catch(Exception e)
    {
      JXUtilities.printRegularException(e);
      throw new JXTransException(e.getMessage());
    }
    return 0;
  } //tx_rollback

  public int tx_state() throws JXTransException
  {
    return txState;
  } //tx_state

  public int tx_set_commit_return(COMMIT_RETURN jdxRet) throws JXTransException
  {
    return 0;
  } //tx_set_commit_return

  public void setValue(int objectType, Object streamHandler) throws JXSessionException
  {
    if ((objectType == 1) || 
        (objectType == 2))
    { 
      // The int key is boxed to an Integer; for example, setValue(1, h) makes getValue(1) return
      // h.
      sessionOptions.put(objectType, streamHandler);
    }
    else
    {
      throw new JXSessionException("Unknown objectType for setObject: " + objectType);
    }
  } //setValue

  public Object getValue(int objectType) throws JXSessionException
  {
    if ((objectType != 1) && 
        (objectType != 2))
    { 
      throw new JXSessionException("Unknown objectType for getObject: " + objectType);
    }

    // Returns null for a valid type that has not been set.
    return sessionOptions.get(objectType);
  } //getValue
} //class JXSessionImpl
