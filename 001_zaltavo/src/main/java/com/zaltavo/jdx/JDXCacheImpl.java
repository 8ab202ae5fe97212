/*
 * Region cache holding a Hashtable from id to cache entry, optionally backed by a secondary Map
 * from SecondaryCacheFactory. Public get, put and remove wrap objects in entries from
 * createJDXCacheEntry. Puts and removes also write through to the secondary cache, except those
 * arriving as listener callbacks, which pass false so changes reported by the secondary cache are
 * not written back into it. Lookups count calls and hits for hitRatio.
 */
package com.zaltavo.jdx;

import java.util.Hashtable;
import java.util.Map;

public class JDXCacheImpl implements JDXCache, SecondaryCacheListener {
	
	Hashtable entries;
	String region;
	int cacheMode;
	boolean readOnly; 
	int secondaryCacheType; 
	String secondaryCacheName; 
	// Secondary cache obtained from SecondaryCacheFactory
	Map secondaryCache; 
	long totalGetCalls;
	long hitCount;
	protected int debugLevel_;
	
	public JDXCacheImpl(String region, int cacheMode)
	{
		entries = new Hashtable();
		this.region = region;
		this.cacheMode = cacheMode;
		// Any mode other than READONLY, including CACHEMODE_NONE, counts as writable, so
		// getCacheConfigStr reports READWRITE.
		readOnly = (cacheMode == CACHEMODE_READONLY);
		secondaryCache = null;
		secondaryCacheType = -1;
		secondaryCacheName = null;
		totalGetCalls = 0;
		hitCount =0;
		debugLevel_= 5;		
	}
		
	public void setSecondaryCache(int secondLevelCacheType, String secondLevelCacheName) throws JDXException
	{
		// Registers this cache as the listener; if the factory throws, neither of the two fields
		// below changes.
		secondaryCache = SecondaryCacheFactory.getCache(secondLevelCacheType, secondLevelCacheName, this);
		this.secondaryCacheType = secondLevelCacheType;
		this.secondaryCacheName = secondLevelCacheName;		
	}
	public int getSecondaryCacheType () { return secondaryCacheType; }
	public String getSecondaryCacheName () { return secondaryCacheName; }
	
	//Returns an instance of a concrete implementation of JDXCacheEntry 
	//corresponding to this type of cache.
	//
	public JDXCacheEntry createJDXCacheEntry(Object obj)
	{
		// creates a strong cache entry by default.
		// override in derived class
		//
		return new StrongCacheEntry(obj);
	}

	protected JDXCacheEntry get(Object id)
	{
		return (JDXCacheEntry) entries.get(id);
	}
	
	/**
	 * The cache argument supplies the entry factory. The secondary cache is consulted only on a
	 * local miss, and a value found there is copied in only in read-only mode; in other modes the
	 * call counts as a miss. Four calls with three hits give hitRatio 0.75.
	 */
	protected JDXCacheEntry getCacheEntry (Object id, JDXCache cache) {
		JDXCacheEntry cacheEntry = (JDXCacheEntry)entries.get(id);
		if (cacheEntry== null && secondaryCache != null) {
			Object r = secondaryCache.get(id);
			if (readOnly && r != null) {
				cacheEntry = cache.createJDXCacheEntry(r);
    			entries.put(id, cacheEntry);
    		}
		}
		totalGetCalls++;
		if (cacheEntry != null) {
			hitCount++;
			if (debugLevel_== 0) {
				System.out.println("Number of hits: "+ hitCount+ " Total get call "+ totalGetCalls);
			}
		}
		return cacheEntry;
	}
	
	/**
	 * Always replaces the local entry, but writes to the secondary cache only when the flag is
	 * set, a secondary cache exists and the object differs by identity from the old one;
	 * re-putting the same object leaves the secondary cache alone.
	 */
	protected JDXCacheEntry putCacheEntry(Object id, Object object, JDXCache cache, boolean updateClusteredCache) {
		JDXCacheEntry cacheEntry = cache.createJDXCacheEntry(object);
        JDXCacheEntry oldCacheEntry = (JDXCacheEntry) entries.put(id, cacheEntry);
        Object oldObject = null;
        if (oldCacheEntry != null) oldObject = oldCacheEntry.getObject();
        if ((oldObject != object) &&  updateClusteredCache  && secondaryCache != null) {
        	// replace the entry with the newer one in the secondary cache
        	secondaryCache.put(id, object);
        }
        return oldCacheEntry;
	}	
	
	protected JDXCacheEntry removeCacheEntry(Object id, boolean updateClusteredCache) {
    	JDXCacheEntry cacheEntry1 = (JDXCacheEntry) entries.remove(id);
        // The secondary entry is removed whether or not a local entry existed.
        if (updateClusteredCache  && secondaryCache != null) {
        	secondaryCache.remove(id);
        }
        return cacheEntry1;
	}	
	
	public Object getObject(Object id) { 
		Object o = null;
		// The cast requires entries to be StrongCacheEntry or a subclass, which constrains any
		// override of createJDXCacheEntry.
		StrongCacheEntry cacheEntry = (StrongCacheEntry)getCacheEntry (id, this);
		if (cacheEntry != null)  o = cacheEntry.getObject();
		return o;
	}

	// If updateClusteredCache is true, the entry is also written to the secondary cache.
	//
	public Object putObject(Object id, Object object, boolean updateClusteredCache) {
		Object result = null;
        StrongCacheEntry oldCacheEntry = (StrongCacheEntry) putCacheEntry(id, object, this, updateClusteredCache);
        if (oldCacheEntry != null) result = oldCacheEntry.getObject();
        return result;
	}
	
	public Object putObject(Object id, Object object) {
		// Direct callers write through to the secondary cache by default.
		return putObject(id, object, true);
	}
	
	public Object removeObject(Object id, boolean updateClusteredCache) {
		Object result = null;
    	StrongCacheEntry cacheEntry1 = (StrongCacheEntry) removeCacheEntry(id, updateClusteredCache);
        if (cacheEntry1 != null) result = cacheEntry1.getObject();
        return result;
	}
	
	public Object removeObject(Object id) {
		return removeObject(id, true);
	}
      
	// Implementing SecondaryCacheListener:
	//
    public Object entryInserted(Object id, Object newValue) {
    	// All three callbacks pass false, so updates that come from the secondary cache change
    	// only the local entries.
    	return putObject(id, newValue, false);
	}
	
    public Object entryUpdated(Object id, Object newValue) {
    	return putObject(id, newValue, false);
	}	
   
    public Object entryDeleted(Object id) {
    	return removeObject(id, false);
	}
  
	public void clear() {
		// Only local entries are dropped; the secondary cache and the hit counters are left as
		// they are.
		entries.clear();
	}

	public String getRegion() {
		return this.region;
	}
	
	public void setDebugLevel(int debugLevel) {
		this.debugLevel_ = debugLevel;
	}
	
	public int getDebugLevel(){
		return debugLevel_;
	}
	
	protected long totalGetCalls() {
		return totalGetCalls;
	}
	
	public double hitRatio() {
		// Returns 0 before any lookup, which also avoids dividing by zero.
		if (totalGetCalls == 0) return 0;
		return hitCount*1.0/totalGetCalls;
	}
	
	// Default implementation should change with each type of cache
	//
	public String getCacheConfigStr() {
		String config;
		if (readOnly)
			config = "CACHE MODE READONLY";
		else
			config = "CACHE MODE READWRITE";
		return config;
	}
	
	public String toString() {
		return entries.toString();
	}
}
