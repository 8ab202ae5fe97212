/*
 * Hands out sessions to RMI clients: each getSession call raises a counter and returns a new
 * JXSessionImpl, sharing this server's one Databases object, in a one-element Vector. shutdown
 * accepts only callers on this host, unbinds the server name when a registry was given, then exits
 * the JVM.
 */
package com.zaltavo.jx;

import com.zaltavo.jdx.Databases;
import com.zaltavo.jdx.JDXUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

   /***************************************************
    * This class implements a JX session server. 
    ****************************************************/
public class JXSessionServerImpl extends UnicastRemoteObject implements JXSessionServer
{
	/**
	 * Raised under the getSession lock, so session IDs start at 1 and no two calls get the same
	 * one.
	 */
	long                   sessionCount = 0;
	Registry               registry = null;
	String                 serverName;
	/**
	 * Shared by every session; sessions get it through the constructor that leaves them not owning
	 * it, so closing a session does not close it.
	 */
	Databases              databases = new Databases();
	
	public JXSessionServerImpl(Registry registry, String serverName) throws RemoteException
	{
		super();
		this.serverName = serverName;
		this.registry = registry;
	}
	
	/**
	 * Leaves registry null, so finalize skips the unbind.
	 */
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
		// As the RMI registry does for binds, only a caller on this host may stop the server.
		boolean localCaller;
		try {
			// getClientHost throws ServerNotActiveException when the call did not arrive through
			// RMI.
			InetAddress caller = InetAddress.getByName(getClientHost());
			// Local means a loopback address or one bound to one of this host's network
			// interfaces.
			localCaller = caller.isLoopbackAddress() || NetworkInterface.getByInetAddress(caller) != null;
		} catch (ServerNotActiveException ex) {
			localCaller = true; // a call from within this JVM
		} catch (IOException ex) {
			// A host that cannot be resolved counts as remote and is refused.
			localCaller = false;
		}
		if (!localCaller)
			throw new AccessException("Shutdown of JX Server " + serverName + " refused for a caller on another host");
		JXUtilities.log ("Shutting down JX Server "+serverName);
		try {
			// A failed unbind is only logged; the JVM still exits.
			finalize();
		} catch (Exception ex) {
			JXUtilities.printRegularException(ex);
			JXUtilities.log ("Exiting anyway");   
		} 
		System.exit(0);
	} // shutdown
} // JXSessionServerImpl
