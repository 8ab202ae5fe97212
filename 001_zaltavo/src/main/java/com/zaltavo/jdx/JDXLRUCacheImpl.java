package com.zaltavo.jdx;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** 
 *  An jDX cache for objects which need to be selected from a relational database. When object is retrieved, 
 *  it is put to this cache and when the object is needed again, it is found from this cache, instead of having to go 
 *  to the database.
*/
public class JDXLRUCacheImpl extends JDXCacheImpl {
	
	/**
	 * Maps each access stamp to its cache key. The TreeMap keeps stamps in ascending order, so
	 * firstKey is the least recently used entry. lruMap is a synchronized view of this same map.
	 */
	TreeMap lruList;
	Map lruMap;
	long maxSize = 5;	// Maximum number of entries allowed in lruList
	int checkInterval = 10;  // the check for cache ballooning needs to be done after interval of this many get calls.
	long accessCounter = 0;  // This is incremented on each cache entry access and is used for LRU algorithm implementation.
	
	public JDXLRUCacheImpl(String region, int debugLevel, long size) {
		super(region, debugLevel);
		lruList = new TreeMap();
		lruMap = Collections.synchronizedMap(lruList);
		maxSize = size;
	}
	
	public JDXCacheEntry createJDXCacheEntry(Object obj) {
		return new TimestampedCacheEntry(obj, nextAccessStamp());
	}

	/**
	 * A hit moves the entry to a new, highest stamp. Every checkInterval-th get call, as counted
	 * by totalGetCalls, trims the list.
	 */
	public Object getObject(Object key) {
		TimestampedCacheEntry jdxce = (TimestampedCacheEntry)getCacheEntry(key, this);
		if (jdxce != null) {
			Long stamp = nextAccessStamp();
			synchronized (lruMap) {
				lruMap.remove(jdxce.getTimestamp());
				jdxce.setTimestamp(stamp);
				lruMap.put(jdxce.getTimestamp(), key);
			}
			if (this.totalGetCalls() % checkInterval == 0) {
				if (super.getDebugLevel() == 0) {
					System.out.println("About to call checkLRUList() from getObject()");
				}
				checkLRUList2();
			}
			return jdxce.getObject();
		}
		return null;
	}

	public Object putObject(Object key, Object value, boolean forceReplace) {
		TimestampedCacheEntry jdxce = (TimestampedCacheEntry)putCacheEntry(key, value, this, forceReplace);
		Object oldValue = null;
		// If the key exists in the cache
		if (jdxce != null) {
			lruMap.remove(jdxce.getTimestamp());
			oldValue = jdxce.getObject();
		}
		// Read again so the stamp recorded is that of the entry now stored under key.
		jdxce = (TimestampedCacheEntry)get(key);
		lruMap.put(jdxce.getTimestamp(), key);
		checkLRUList2();
		if (oldValue != null) {
			return oldValue;
		}
		else {
			return null;
		}
	}

	public Object removeObject(Object key, boolean force) {
		Object removedEntry = null;	
		TimestampedCacheEntry jdxce = (TimestampedCacheEntry)removeCacheEntry(key, force);
	    if (jdxce != null) { // If the key was actually present in the cache
	    	lruMap.remove(jdxce.getTimestamp());
	    	removedEntry = jdxce.getObject();
	    }
	    if (removedEntry != null) {
	    	return removedEntry;
	    }
	    else {
	    	return null;
	    }
	}

	public void clear(){
		super.clear();
		lruMap.clear();
	}
	
	/**
	 * Synchronized so stamps are unique and strictly increasing.
	 */
	private synchronized Long nextAccessStamp() {
		return new Long(++accessCounter);
	}
	
	/**
	 * Evicts the lowest stamps until at most maxSize remain. With maxSize 5 and 7 stamps, the two
	 * oldest keys are removed from the cache.
	 */
	private synchronized void checkLRUList2() {
		synchronized (lruMap) {
		long sizeList = lruMap.size();
		if (super.getDebugLevel() == 0)
			System.out.println("Checking List and the size is "+sizeList);
		while (sizeList > maxSize) {
			Object keyToRemove = lruList.firstKey();//getting first key which is less used
			Object objectToRemove = lruMap.get(keyToRemove);
			lruMap.remove(keyToRemove);
			if (super.getDebugLevel() == 0)
				System.out.println("Object "+keyToRemove+" is removed from LRUList. Key is "+objectToRemove);
			removeObject(objectToRemove,false);
			sizeList = lruMap.size();
		}	
		}
	}
	
	public String getCacheConfigStr() {
		String cacheConfigStr = super.getCacheConfigStr();
		cacheConfigStr += " CONFIG LRU SIZE " + maxSize;
		return cacheConfigStr;
	}


}
