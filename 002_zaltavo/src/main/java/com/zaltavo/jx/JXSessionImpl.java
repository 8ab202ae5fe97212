package com.zaltavo.jx;

import com.zaltavo.jdx.Databases;
import com.zaltavo.jdx.JDXSImpl;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements a JX database session.
 */
public class JXSessionImpl extends UnicastRemoteObject implements JXSession, JXSessionUtilities, Unreferenced
{
	private Databases                   databases = null;
	private boolean                     ownsDatabases = false;
	private Hashtable                   services = new Hashtable();  // transactional service classes, by their RMI stubs
	private long 						sessionId = 0;               // ID of this session (for logging)
    private Hashtable<Integer, Object>  sessionOptions = new Hashtable<Integer, Object>();
   
	// The current XID and TransactionState
	private	XID				  			currentXid = null;           // current transaction's id
	private int					 		txState = TX_INACTIVE;                 // current transaction's state    

    int                 		debugLevel = 5;

	private void initialize(Databases databases, long sessionID) throws RemoteException
	{
		// Initialize the collection class lookup tables;
		JXUtilities.initCollections();

		this.databases = databases;
		this.sessionId = sessionID;
	}

    public JXSessionImpl(Databases databases, long sessionID) throws RemoteException
    { 
    	super();
    	initialize(databases, sessionID);
    }

    public JXSessionImpl() throws RemoteException
    { 
    	super();
    	ownsDatabases = true;
    	initialize(new Databases(), 1L);
    }

    public Hashtable<Integer, Object> getSessionOptions_() {
		return sessionOptions;
	}

	public void setSessionOptions_(Hashtable<Integer, Object> sessionOptions) {
		this.sessionOptions = sessionOptions;
	}

	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}
	
	@Override
	public Databases getDatabases() {
		return databases;
	}

	/**
     * Closes this session when it is no longer referenced.
    **/
    public void unreferenced()
    {
    	JXUtilities.debugMessage(1, debugLevel, "In JXSessionImpl:unreferenced");
    	try {
    		closeSession();
    	} catch (Exception e) {
    	   JXUtilities.printRegularException(e); //ignore
    	}
    } // unreferenced
    
    @Override
    public void closeSession() throws RemoteException, JXSessionException
    {
		closeSession(false);
    }

	@Override
	public void closeSession(boolean closeDatabases) throws RemoteException, JXSessionException 
	{
		JXUtilities.debugMessage(1, debugLevel, "In JXSessionImpl:closeSession: ");
		Exception firstError = null;
		try {
			// 1) Close all the services; an error is kept until the others are closed too
			for (Enumeration srvEnum = services.elements(); srvEnum.hasMoreElements(); ) {		
				JXServiceTX trans = (JXServiceTX)srvEnum.nextElement();
				try {
					closeService(trans);
					if (closeDatabases) {
						JDXSImpl jdxSession = (JDXSImpl)trans; // cast the transaction to JDXSImpl
						jdxSession.closeAll();
					}
				} catch (Exception ex) {
					if (firstError == null) firstError = ex;
				}
			}

			// 2) If we own the databases, close them now
			if (this.ownsDatabases) {
				this.databases.closeAll();
			}

			// 3) Take this session off RMI, whose keep-alive thread would otherwise hold the JVM
			UnicastRemoteObject.unexportObject(this, true);

			if (firstError != null) throw firstError;
		} catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			throw new JXSessionException (ex.getMessage());
			}
	} // closeSession

	public void closeService(JXServiceTX service) throws RemoteException, JXSessionException 
	{
		JXUtilities.debugMessage(1, debugLevel, "In JXSessionImpl:closeService: ");
		if (service == null)
			throw new JXSessionException("In JXSessionImpl:closeService, a null service passed");
		try {
		 	service.xa_close("xaInfo", 1, 0L);
		 	services.remove(RemoteObject.toStub((Remote)service));
		 	UnicastRemoteObject.unexportObject((Remote)service, true);
		} 
		catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			throw new JXSessionException (ex.getMessage());
			}
	} // closeService

    @Override
    public Vector open(String serviceURL) throws RemoteException, JXSessionException
    {
    	Properties   props; // a properties object parsed from the serviceURL
    	Date startDate = new Date();
    	try {
    		props = JXUtilities.parseJDXProperties(serviceURL);
    		String debugLevelStr = props.getProperty("DEBUG_LEVEL");
			if (debugLevelStr != null) {  
				setDebugLevel(new Integer(debugLevelStr));
			}
    		JXUtilities.debugMessage(1, debugLevel, "Entering JXSession:open at " + startDate.toString());
    		JDXSImpl jdxS = new JDXSImpl(this, props, sessionOptions, this.sessionId);
    		jdxS.xa_open("xaInfo", 1, 0L);
    		// Add this service to the list of enlisted resources
    		services.put(RemoteObject.toStub(jdxS), jdxS);
    		Date endDate = new Date();
    		JXUtilities.debugMessage(1, debugLevel, "Leaving JXSession:open at " + endDate.toString());
    		Vector v = new Vector();
    		v.addElement(jdxS);
    		return v;
    	} 
    	catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			throw new JXSessionException (ex.getMessage());		
    	}
    } // open method

	@Override
	public void close(Vector serviceVector) throws RemoteException, JXSessionException 
	{
    	try {
			for (Enumeration srvNames = serviceVector.elements(); srvNames.hasMoreElements(); ) {		
				Object serviceObj = srvNames.nextElement();
				// A remote client passes back the stub it got from open; a local one the service.
				JXServiceTX service = (JXServiceTX)services.get(RemoteObject.toStub((Remote)serviceObj));
				if (service != null) 
					closeService(service);
			}
    	} 
    	catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			throw new JXSessionException (ex.getMessage());		
    	}
	} // close method

    @Override
    public int tx_open() throws RemoteException, JXTransException
    { 
   	   return 0;
    }

    @Override
    public int tx_close() throws RemoteException, JXTransException
    { 
  	   return 0;
    }

    @Override
    public int tx_begin(long timeout) throws RemoteException, JXTransException
    {
		currentXid = new XID();  // create a new XID

		try {
			// Tell each transactional service to start an associated transaction
			for (Enumeration e = services.elements(); e.hasMoreElements(); ) {		
				JXServiceTX trans = (JXServiceTX)e.nextElement();
				trans.xa_start (currentXid, 1, timeout);
			}

			// If the above didn't raise an exception, then change state to active
			txState = TX_ACTIVE;
			return 0;  // success

		} catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			throw new JXTransException(ex.getMessage());
			}
    } // tx_begin (long timeout)

    @Override
    public int tx_begin() throws RemoteException, JXTransException
  	{
		return tx_begin (0L);
  	}

    @Override
    public int tx_commit() throws RemoteException, JXTransException
    {
		try {
			// Tell each transactional service to commit the associated transaction
			for (Enumeration e = services.elements(); e.hasMoreElements(); ) {		
				JXServiceTX trans = (JXServiceTX)e.nextElement();
				trans.xa_commit (currentXid, 1, 0L);
			}
        	// If the above didn't raise an exception, then change state back to idle
			txState = TX_INACTIVE;
			return 0;  // success

		} catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			throw new JXTransException(ex.getMessage());
			}
    } // tx_commit

    @Override
    public int tx_rollback() throws RemoteException, JXTransException
   {
		try {
			// Tell each transactional service to rollback the associated transaction
			for (Enumeration e = services.elements(); e.hasMoreElements(); ) {		
				JXServiceTX trans = (JXServiceTX)e.nextElement();
				trans.xa_rollback (currentXid, 1, 0L);
			}
        	// If the above didn't raise an exception, then change state back to idle
			txState = TX_INACTIVE;
			return 0;  // success

		} catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			throw new JXTransException(ex.getMessage());
		}
	} // tx_rollback

    @Override
    public int tx_state() throws RemoteException, JXTransException
    {
      return txState;
    }
    
	public int tx_set_commit_return(COMMIT_RETURN param) throws RemoteException, JXTransException { 
	   return 0; // not used
    }

	@Override
	public void setValue(int objectType, Object object) throws JXSessionException {
		if (objectType != OBJECT_CLASS_LOADER && objectType != OBJECT_JDX_ORM_INPUTSTREAM)
			throw new JXSessionException("Unknown objectType for setObject: "+objectType);
		else
			this.sessionOptions.put(objectType, object);
	}

	@Override
	public Object getValue(int objectType) throws JXSessionException {
		if (objectType != OBJECT_CLASS_LOADER && objectType != OBJECT_JDX_ORM_INPUTSTREAM)
			throw new JXSessionException("Unknown objectType for getObject: "+objectType);
		return this.sessionOptions.get(objectType);
	}

}
