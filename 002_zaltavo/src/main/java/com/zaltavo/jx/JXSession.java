/*
 * Remote interface for a client session. It opens and closes JDXS handles for a service URL, runs
 * a transaction life cycle through the tx_ methods, and stores values under integer keys. Every
 * method declares RemoteException, so a caller can hold it as an RMI stub or as a local object.
 */
package com.zaltavo.jx;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface JXSession extends Remote
{	

	static final int OBJECT_CLASS_LOADER = 1;
	static final int OBJECT_JDX_ORM_INPUTSTREAM = 2;
	
	// Transaction
	final static int TX_ACTIVE = 1;
	final static int TX_INACTIVE = 2;
	final static int TX_OPTIMISTIC = 4;
	
	public void closeSession() throws RemoteException, JXSessionException;
	public void closeSession(boolean enforce) throws RemoteException, JXSessionException;
	
	public Vector open(String serviceURL) throws RemoteException, JXSessionException;
	public void close(Vector handles) throws RemoteException, JXSessionException;
	
	int tx_open() throws RemoteException, JXTransException;
	int tx_close() throws RemoteException, JXTransException;
	int tx_begin() throws RemoteException, JXTransException;
	int tx_begin(long lockTimeout) throws RemoteException, JXTransException;
	int tx_commit() throws RemoteException, JXTransException;
	int tx_rollback() throws RemoteException, JXTransException;
	int tx_state() throws RemoteException, JXTransException;
	
	void setValue(int key, Object value) throws RemoteException, JXSessionException;
	Object getValue(int key) throws RemoteException, JXSessionException;
}
