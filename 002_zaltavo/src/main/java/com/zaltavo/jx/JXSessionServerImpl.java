package com.zaltavo.jx;

import com.zaltavo.jdx.Databases;
import com.zaltavo.jdx.JDXUtil;

import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

   /***************************************************
    * This class implements a JX session server. 
    ****************************************************/
public class JXSessionServerImpl extends UnicastRemoteObject implements JXSessionServer
{
	long                   sessionCount = 0;
	Registry               registry = null;
	String                 serverName;
	Databases              databases = new Databases();
	
	public JXSessionServerImpl(Registry registry, String serverName) throws RemoteException
	{
		super();
		this.serverName = serverName;
		this.registry = registry;
	}
	
	public JXSessionServerImpl(String name) throws RemoteException
	{
		super();
		this.serverName = name;
	}
	@Override
	protected void finalize() throws Exception {
		if (registry != null)
			registry.unbind(serverName);
	}
	@Override
	public synchronized Vector getSession() throws RemoteException 
	{
		JDXUtil.verifyJDXServerLic("05.03");   // Verify that the JDX server is licensed
		sessionCount++;
		JXSessionImpl session = new JXSessionImpl(databases, sessionCount);
		JXUtilities.log ("In JXSessionServerImpl:getSession: JXServerName="+serverName+", count="+sessionCount);
		Vector v = new Vector();
		v.addElement(session);
		return v;
	}
	
	@Override
	public void shutdown(int waitTimeBeforeShutdown) throws RemoteException {
		JXUtilities.log ("Shutting down JX Server "+serverName);
		try {
			finalize();
		} catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			JXUtilities.log ("Exiting anyway");   
		} 
		System.exit(0);
	} // shutdown
} // JXSessionServerImpl
