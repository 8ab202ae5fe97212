/*
 * Pools JXResource objects through the ResourcePool base class. Every resource shares a single
 * Databases object owned by the pool. The constructor stores the connection settings and creates
 * the shared Databases before filling the pool, because createResource reads both. closeAll(true)
 * additionally closes the shared Databases, and closeResource closes only a resource's session,
 * logging any failure and carrying on.
 */
package com.zaltavo.jx;

import com.zaltavo.jdx.Databases;

import java.sql.SQLException;
import java.util.Vector;

//-----------------------------------------------------------------------------
/**
 * This class implements a pool of JXResource's for the all applications that
 * request resources in this process JVM space.
 * 
 */
public class JXResourcePool extends ResourcePool {
  String serviceUrl = null;
  int protocol;
  String serverName = null;
  Vector connectionArgs = null;

  // This databases object is shared among all JXResource objects created by
  // this resource pool.
  //
  Databases databases = null;

  //-----------------------------------------------------------------------------
  public JXResourcePool(String serviceUrl, int protocol, String jxServerName,
      Vector connectionArgs, int initialCapacity) throws Exception {
    super(initialCapacity);
    // The null checks leave the fields at their null defaults when no value is given.
    if (serviceUrl != null) {
      this.serviceUrl = serviceUrl;
    }
    this.protocol = protocol;
    if (jxServerName != null) {
      this.serverName = jxServerName;
    }
    if (connectionArgs != null) {
      // Vector.clone is shallow: it copies the list but not its elements, so later additions to
      // the caller's Vector do not reach new resources.
      this.connectionArgs = (Vector) connectionArgs.clone();
    }
    // This must come before createResources because createResource passes this.databases to every
    // JXResource.
    this.databases = new Databases();
    createResources();
  }
  //-----------------------------------------------------------------------------
  @Override
  protected Object createResource() throws Exception {
    // Because the shared Databases is passed in, each JXResource keeps its own databases field
    // null, and closing one resource leaves the shared connections open.
    return new JXResource(this.serviceUrl, this.protocol, this.serverName,
        this.connectionArgs, this.databases);
  }
  //-----------------------------------------------------------------------------
  public JXResource getResource() throws Exception {
    return (JXResource) super.getPoolResource();
  }
  //-----------------------------------------------------------------------------
  public void releaseResource(JXResource resource) {
    super.releasePoolResource(resource);
  }
  //-----------------------------------------------------------------------------
  @Override
  public void closeAll() {
    // The no-argument form passes false, which leaves the shared Databases open.
    closeAll(false);
  }
  //-----------------------------------------------------------------------------
  @Override
  public void closeAll(boolean all) {
    // Pooled resources are closed first. The shared Databases is closed only when all is true, and
    // any SQLException is logged with the thread name and swallowed.
    super.closeAll(all);
    if (all) {
      try {
        this.databases.closeAll();
      } catch (SQLException e) {
        String threadName = Thread.currentThread().getName();
        JXUtilities.log(threadName
            + " Closing database resources encountered problem "
            + e.getMessage() + " Ignoring ...");
      }
    }
  }
  //-----------------------------------------------------------------------------
  @Override
  protected void closeResource(Object obj, boolean force) {
    try {
      JXResource resource = (JXResource) obj;
      Object clusterValue = null;
      // Only the session is closed, with force passed as its purge flag, so the shared Databases
      // stays open for other resources.
      resource.getJXSessionHandle().closeSession(force);
    } catch (Exception e) {
      // The error message is only logged and closing continues.
      //
      String threadName = Thread.currentThread().getName();
      JXUtilities.log(threadName
          + " Closing a JXResource encountered problem " + e.getMessage()
          + " Ignoring ...");
    }
  }
}
