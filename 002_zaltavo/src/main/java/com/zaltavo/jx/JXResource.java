/*
 * Represents one client connection: a JXSession, created in-process or fetched from a remote
 * JXSessionServer over RMI, plus the JDXS handle the session opens for a service URL. Every
 * constructor runs connect. connect assigns an id, sets up the session, pushes optional key/value
 * pairs into it and then opens the handle. close releases the session and, when enforced, the
 * Databases this resource created.
 */
package com.zaltavo.jx;

import com.zaltavo.jdx.Databases;
import com.zaltavo.jdx.JDXS;

import java.rmi.Naming;
import java.util.Vector;

public class JXResource
{
	// Connection Protocols.  The default is LOCAL.
	public static final int CONNECTION_PROTOCOL_LOCAL = 0;
	public static final int CONNECTION_PROTOCOL_RMI = 1;
	
	/**
	 * Set only by the constructors that create their own Databases. It stays null when a Databases
	 * is passed in, so close(true) leaves that shared instance open.
	 */
	private Databases databases = null;
	private JXSession session = null;
	private int protocol = CONNECTION_PROTOCOL_LOCAL;
	private JDXS jdxHandle = null;
	private int resourceId = -1;
	private Object contextInfo = null;
	
	
	/**
	 * Shared by every resource in the JVM. Ids come from one counter, and one RMI server stub is
	 * cached and reused until a different server name is requested.
	 */
	static int nextId = 0;
    static JXSessionServer sessionServer = null;
    static String lastServerName = null; 
	

	private void connect(String serviceURL, int connectionProtocol, String jxServerName,
							  Vector initialValues, Databases databases) throws Exception	{
		// Ids go up by one per connect call: the first resource gets 0, the next 1.
		resourceId = nextId++;
		protocol = connectionProtocol;
		if (connectionProtocol==CONNECTION_PROTOCOL_LOCAL)	{
			session = new JXSessionImpl(databases, resourceId);
		}
		else if (connectionProtocol==CONNECTION_PROTOCOL_RMI) {
			if (sessionServer == null) {
				if (jxServerName == null || jxServerName.equals("")) {
					throw new JXSessionException("jxServerName must be specified for remote connection");
				}
				// Locate the remote server and have a reference to it.
				sessionServer =	(JXSessionServer)Naming.lookup(jxServerName);
				lastServerName = jxServerName;
			}
			else if (jxServerName != null && !lastServerName.equals(jxServerName)) {	
				sessionServer =	(JXSessionServer) Naming.lookup(jxServerName);
				lastServerName = jxServerName;
			}

			// Get a JXSession stub.
			Vector sessions = sessionServer.getSession();

			// Get the JXSession remote stub from the new vector, at location 0.
			session = (JXSession)sessions.elementAt(0);	
		}
		else {
			throw new JXSessionException("Unsupported JXSession connection protocol "+connectionProtocol);
		}
		
		try	{
			if	(initialValues != null) {
				int n = initialValues.size();
				for (int i = 0; i< n; i++) {
					// Each element is a two-item Vector: an Integer key at index 0 and the value
					// at index 1, e.g. [Integer(1), value].
					Vector element = (Vector)initialValues.elementAt(i);
					int key = ((Integer)element.elementAt(0)).intValue();  
					Object value = element.elementAt(1);
					session.setValue(key, value);
				}
			}
		
			// Get a JDXHandle from the JXSession. 
			Vector handles	= session.open(serviceURL);	

			// Get the JDXHandle local or remote stub from the new vector, at location 0.
			jdxHandle =	(JDXS) handles.elementAt(0);		
		} 
		catch (Exception ex) {
			// The failure is logged and rethrown. The session, dropped with this resource, is closed.
			JXUtilities.printRegularException(ex);
			ex.printStackTrace();
			session.closeSession();
			throw ex;
		}		
	}

	
	public JXResource(String serviceURL, int connectionProtocol, String jxServerName,
					  Vector initialValues, Databases databases) throws Exception	{
		connect(serviceURL, connectionProtocol, jxServerName, initialValues, databases);
	}
	
	public JXResource(String serviceURL, int connectionProtocol, String jxServerName,
					  Vector initialValues) throws Exception	{
		this.databases = new Databases();
		connect(serviceURL, connectionProtocol, jxServerName, initialValues, this.databases);
	}
	
	public JXResource(String serviceURL, int connectionProtocol, String jxServerName) throws Exception	{
		this.databases = new Databases();
		connect(serviceURL, connectionProtocol, jxServerName, null, this.databases);
	}
	
	public JXResource(String serviceURL, Vector initialValues) throws Exception	{
		this.databases = new Databases();
		connect(serviceURL, CONNECTION_PROTOCOL_LOCAL, null, initialValues, this.databases);
	}
	
	public JXResource(String serviceURL) throws Exception	{
		this.databases = new Databases();
		connect(serviceURL, CONNECTION_PROTOCOL_LOCAL, null, null, this.databases);
	}
	
	
	public JDXS getJDXHandle() {
		return jdxHandle;
	}

	public JXSession getJXSessionHandle() {
		return session;
	}
	
	public Object getContextInfo() {
		return contextInfo;
	}
	public void setContextInfo(Object contextInfo) {
		this.contextInfo = contextInfo;
	}
	
	public void close(boolean enforce) throws Exception {
		// With enforce false only the session is closed, and any Databases stays open.
		if (this.session != null) {
			session.closeSession(enforce);
			if (enforce && this.databases != null)	{
				// close all JDX objects
				this.databases.closeAll();
				this.databases = null;
			}
			
			// Suggest to free up dead JDXS space.
			System.gc();
		}
		
		// The handles are cleared even when there was no session, so a second close does nothing.
		this.jdxHandle = null;
		this.session = null;
	}
	
	public void close() throws Exception		{
		close(false);
	}

	public String toString()	{
		StringBuilder strBld = new StringBuilder();
		
		strBld.append("JXResource( ").append(resourceId).append(" ), ");
		strBld.append("protocol = ").append(protocol);
		
		return strBld.toString();
	}
}
