package com.zaltavo.jx;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**********************************************************************************
 * The remote (RMI) interface for a JX session server, 
 * which hands out sessions to connecting clients.
 ***********************************************************************************/

public interface JXSessionServer extends Remote
{
	public Vector getSession() throws RemoteException;

	public void shutdown(int waitTimeBeforeShutdown) throws RemoteException;
	
}
