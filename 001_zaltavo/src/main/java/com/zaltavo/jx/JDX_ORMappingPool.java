/*
 * Keeps a static, name-keyed registry of JXResourcePool objects. startup reads string parameters,
 * loads the JDBC driver class when one is named, chooses the connection protocol and initial
 * capacity, and then builds a pool and registers it under the given name. The static lookup and
 * shutdown methods share the same table, and registering a name that is already present overwrites
 * its entry.
 */
package com.zaltavo.jx;

import java.util.Hashtable;

//-----------------------------------------------------------------------------
/**
 * This class manages named pools of JX resources. It provides the methods
 * necessary to start up, look up and shut down the pools.
 * 
 */
public class JDX_ORMappingPool {

  /** A hashtable containing all pools. */
  private static Hashtable pools = new Hashtable();

  /**
   * These keys are looked up in the startup parameter table. Every value read from it is cast to
   * String.
   */
  public static final String ServiceURLKey = "ServiceURL";
  public static final String JDBCDriverKey = "JDBCDriver";
  public static final String ConnectionProtocolKey = "ConnectionProtocol";
  public static final String JXServerNameKey = "JXServerName";
  public static final String InitialCapacityKey = "InitialCapacity";

  /**
   * This default is used when InitialCapacity is absent.
   */
  public static final int DEFAULT_NUM_JX_RESOURCES = 5;
  //-----------------------------------------------------------------------------
  public String startup(String poolName, Hashtable params) throws Exception {
    String serviceURL, jdbcDriver, connectionProtocolName, jxServerName;
    // The protocol stays LOCAL when the key is missing or equals "LOCAL" in any case. Only "RMI"
    // switches it. Any other value throws IllegalArgumentException before a pool is built.
    int connectionProtocol = JXResource.CONNECTION_PROTOCOL_LOCAL;
    int initialCapacity = DEFAULT_NUM_JX_RESOURCES;

    serviceURL = (String) params.get(ServiceURLKey);
    jdbcDriver = (String) params.get(JDBCDriverKey);
    // Loading the driver class by name lets it register with JDBC before the pool opens any
    // connections.
    if (jdbcDriver != null) {
      // Load JDBC drivers
      //
      Class.forName(jdbcDriver).newInstance();
    }

    connectionProtocolName = (String) params.get(ConnectionProtocolKey);
    if (connectionProtocolName != null
        && !connectionProtocolName.equalsIgnoreCase("LOCAL")) {
      if (connectionProtocolName.equalsIgnoreCase("RMI")) {
        connectionProtocol = JXResource.CONNECTION_PROTOCOL_RMI;
      } else {
        throw new IllegalArgumentException("ConnectionProtocol="
            + connectionProtocolName);
      }
    }
    jxServerName = (String) params.get(JXServerNameKey);

    String tmp = (String) params.get(InitialCapacityKey);
    if (tmp != null) {
      // The capacity is parsed from text, so "10" gives 10, and a non-numeric value throws
      // NumberFormatException.
      initialCapacity = new Integer(tmp).intValue();
    }

    // The pool is given null connection arguments. Its constructor creates its resources
    // immediately, so failures to open them surface from startup.
    JXResourcePool pool = new JXResourcePool(serviceURL, connectionProtocol,
        jxServerName, null, initialCapacity);
    pools.put(poolName, pool);
    return "Initialized JDX_ORMapping pool " + poolName;
  }
  //-----------------------------------------------------------------------------
  public static JXResourcePool getJXResourcePool(String poolName) {
    // This returns null for a name that was never started or has already been shut down.
    return (JXResourcePool) pools.get(poolName);
  }
  //-----------------------------------------------------------------------------
  public static void shutdown(String poolName) throws Exception {
    JXResourcePool pool;
    // Shutdown closes with all set to true, which also closes the pool's shared Databases, and
    // then removes the name. An unknown name does nothing except the gc call.
    if ((pool = getJXResourcePool(poolName)) != null) {
      pool.closeAll(true);
      pools.remove(poolName);
    }
    System.gc();
  }
}
