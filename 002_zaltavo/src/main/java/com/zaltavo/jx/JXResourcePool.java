/*
 * Specializes ResourcePool for JXResource objects. The constructor stores the connection settings
 * and creates one Databases shared by every resource the pool makes. createResource builds each
 * JXResource from those settings. getResource and releaseResource cast and delegate to the base
 * pool.
 */
package com.zaltavo.jx;

import com.zaltavo.jdx.Databases;

import java.sql.SQLException;
import java.util.Vector;

public class JXResourcePool extends ResourcePool
{
	String serviceURL = null;
	
	int protocol;
	String jxServerName = null;
	Vector initialValues = null;
	Databases databases = null;
	
	
   public JXResourcePool(String serviceURL, int protocol, String jxServerName, Vector initialValues, int capacity) throws Exception
   {	
	  super(capacity);
	  
	   if (serviceURL != null) {
		   this.serviceURL = serviceURL;
	   }
	   
	   this.protocol = protocol;
	   if (jxServerName != null) {
		   this.jxServerName = jxServerName;
	   }
	   if (initialValues != null) {
		   // The pool keeps its own copy of the Vector, so later additions or removals in the
		   // caller's Vector do not reach new resources.
		   this.initialValues = (Vector)initialValues.clone();
	   }
	   
	  // Shared by all resources of this pool
	   this.databases = new Databases();
	   
       // Runs last, after every field that createResource reads has been set.
       createResources();
   }
   

	protected Object createResource() throws Exception {
		return new JXResource(serviceURL, protocol, jxServerName, initialValues, databases);
	}
	
	public JXResource getResource() throws Exception {
		return (JXResource)getPoolResource();
	}
	
	public void releaseResource(JXResource	resource) {
		releasePoolResource(resource);
	}
   
	public void closeAll() {
		closeAll(false);
	}
	
	public void closeAll(boolean closeDatabases) {
		super.closeAll(closeDatabases);
		
		// The shared Databases is closed after the resources. An SQLException there is logged and
		// ignored.
		if	(closeDatabases) {
			try {
				databases.closeAll();
			} catch (SQLException ex) {
				JXUtilities.log(Thread.currentThread().getName()+ " Closing database resources encountered problem " + ex.getMessage() + " Ignoring ...");
			}
		}
	}
	
	/**
	 * Only the session is closed here; the shared Databases is left to closeAll(true).
	 */
	protected void closeResource(Object element, boolean enforce) {
		try {
			((JXResource)element).getJXSessionHandle().closeSession(enforce);
		} catch (Exception ex) {
			JXUtilities.log(Thread.currentThread().getName()+ " Closing a JXResource encountered problem " + ex.getMessage() + " Ignoring ...");
		}				 
	}
}
