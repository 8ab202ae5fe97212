/*
 * Keeps a process-wide registry of JXResourcePool instances, keyed by name. startup reads
 * connection settings from a Hashtable, builds a pool and registers it under the given name.
 * getJXResourcePool looks a pool up, and shutdown closes one and removes it.
 */
package com.zaltavo.jx;

import java.util.Hashtable;

public class JDX_ORMappingPool 
{
	static private Hashtable pools = new Hashtable();
	
	// Keys of the Hashtable properties for the startup method
	public static final String ServiceURLKey = "ServiceURL";
	public static final String JDBCDriverKey = "JDBCDriver";
	public static final String ConnectionProtocolKey = "ConnectionProtocol";
	public static final String JXServerNameKey = "JXServerName";
	public static final String InitialCapacityKey = "InitialCapacity";
	
	public static final int DEFAULT_NUM_JX_RESOURCES = 5;
	
	public String startup(String poolName, Hashtable properties) throws Exception	{
		String serviceURL = (String)properties.get(ServiceURLKey);
		
		int connectionProtocol;

		// Load the JDBC driver
		String driverName = (String)properties.get(JDBCDriverKey);
		if (driverName != null) {
			// Instantiating the driver class runs its static initializer, which is how a JDBC
			// driver usually registers itself with DriverManager.
			Class.forName(driverName).newInstance();
		}
		
		String tmp = (String)properties.get(ConnectionProtocolKey);  
		// Protocol names match case-insensitively. A missing value means LOCAL, and any text other
		// than LOCAL or RMI is rejected.
		if (tmp == null || tmp.equalsIgnoreCase("LOCAL")) {
			connectionProtocol = JXResource.CONNECTION_PROTOCOL_LOCAL;
		}
		else if (tmp.equalsIgnoreCase("RMI")) {
			connectionProtocol = JXResource.CONNECTION_PROTOCOL_RMI;
		}
		else {
			throw new IllegalArgumentException("ConnectionProtocol="+tmp);
		}
		
		String jxServerName = (String)properties.get(JXServerNameKey);
		
		int initialCapacity = DEFAULT_NUM_JX_RESOURCES;
		if ((tmp = (String)properties.get(InitialCapacityKey)) != null) {
			// Without this key the pool starts with five resources. A non-numeric value throws
			// NumberFormatException.
			initialCapacity = Integer.valueOf(tmp);
		}
		
		JXResourcePool jxResPool= new JXResourcePool(serviceURL, connectionProtocol, jxServerName, null, initialCapacity);
		
		// put returns the pool that was under this name before. That pool's resources and
		// databases are then closed.
		Object oldPool = pools.put(poolName, jxResPool);
		if (oldPool != null) {
			((JXResourcePool)oldPool).closeAll(true);
		}
		
		return "Initialized JDX_ORMapping pool "+poolName;
	}
	
	public static JXResourcePool getJXResourcePool(String poolName)	{
		return (JXResourcePool)pools.get(poolName);
	}
	
	public static void shutdown(String poolName) throws Exception	{
		JXResourcePool jxResPool= getJXResourcePool(poolName);
		if (jxResPool != null) {
			jxResPool.closeAll(true);
			pools.remove(poolName);
		}
		System.gc();
	}


}
