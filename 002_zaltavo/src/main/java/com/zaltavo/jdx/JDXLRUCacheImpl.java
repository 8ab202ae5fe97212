package com.zaltavo.jdx;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Timestamp based LRU cache implementation for JDX.
 */
public class JDXLRUCacheImpl extends JDXCacheImpl {
	/**
	 * LRUList is a sorted Map, with keys are time stamp.
	 */
	TreeMap lruTreeMap;

	/**
	 * Synchronized Map for LRUList
	 */
	Map synchronizedLruMap;

	/**
	 * Defines the maximum size of the LRU List
	 */
	long maxEntries = 5;

	/**
	 * Defines after how many get operations the cache eviction is done.
	 */
	int checkInterval = 10;

	/**
	 * Counter from which the timestamps are generated.
	 */
	long accessCounter = 0;

	/**
	 * Constructor.
	 * @param size, sets the size of LRUList
	 */
	public JDXLRUCacheImpl(String region, int cacheMode, long size) {
		super(region, cacheMode);
		lruTreeMap = new TreeMap();
		synchronizedLruMap = Collections.synchronizedMap(lruTreeMap);
		// The size argument replaces the default of 5.
		this.maxEntries = size;

	}

	@Override
    public JDXCacheEntry createJDXCacheEntry(Object obj)
    {
    	return new TimestampedCacheEntry(obj, nextAccessStamp());
    }

	@Override
	public Object getObject(Object key) {

		TimestampedCacheEntry cacheEntry = (TimestampedCacheEntry) this.getCacheEntry(key, JDXLRUCacheImpl.this);
		// The old stamp is removed before the new one is added, so each cached key keeps a single
		// stamp in the map.
		if (cacheEntry != null) {
			//Generate a new timestamp
			Long newStamp = nextAccessStamp();
			synchronized (synchronizedLruMap) {
				//Remove the existing entry from the LRU List with old timestamp
				synchronizedLruMap.remove(cacheEntry.timestamp);
				cacheEntry.timestamp = newStamp;
				synchronizedLruMap.put(cacheEntry.timestamp, key);
			}
			// On get, eviction runs only on every checkInterval-th call (10 by default), whereas
			// putObject checks on every call.
			if(totalGetCalls() % checkInterval == 0) {
				if(getDebugLevel()==0) {
					//For debug
					System.out.println("About to call checkLRUList() from getObject()");
				}
				checkLRUList();
			}
			return cacheEntry.getObject();

		} else
			return null;

	}

	@Override
	public Object putObject(Object key, Object value, boolean writeThrough) {
		TimestampedCacheEntry cacheEntry = (TimestampedCacheEntry) putCacheEntry(key, value, JDXLRUCacheImpl.this, writeThrough);
		Object oldObject = null;
			if (cacheEntry != null) {
			//Trying to replace existing entry
			synchronizedLruMap.remove(cacheEntry.timestamp);
			oldObject = cacheEntry.getObject();
		}
		//Adding the new entry
		TimestampedCacheEntry entry = (TimestampedCacheEntry)get(key);
		synchronizedLruMap.put(entry.timestamp, key);
		checkLRUList();
		
		if(oldObject != null)
			return oldObject;
		
		return null;
	}


	@Override
	public Object removeObject(Object key, boolean writeThrough) {
		TimestampedCacheEntry cacheEntry = (TimestampedCacheEntry)removeCacheEntry(key, writeThrough);
		Object removedObject = null;


		if (cacheEntry != null) {
			synchronizedLruMap.remove(cacheEntry.timestamp);
			removedObject = cacheEntry.getObject();
		}

		
		if(removedObject != null) {
			return removedObject;
		}
		else
			return null;

	}

	
	@Override
	public void clear()
	{
		super.clear();
		synchronizedLruMap.clear();
	}

    /**
     * Return the next timestamp to be used.
     */
    private synchronized Long nextAccessStamp() {

    	// This pre-increments under the instance lock, so the first stamp is 1 and concurrent
    	// callers get distinct stamps.
    	return ++accessCounter;
    }


    private synchronized void checkLRUList() {
        //Get the size
    	long size = synchronizedLruMap.size();
    	if(getDebugLevel()==0)
    		System.out.println("Checking List and the size is "+size);

    	// Remove the least recently used item unless we have enough space!
    	while(size>maxEntries) {

        	// TreeMap orders the Long stamps ascending, so firstKey is the least recently touched
        	// entry.
        	Object timestamp;
        	Object key;
        	synchronized (synchronizedLruMap) {
        		timestamp = lruTreeMap.firstKey();
        		key = synchronizedLruMap.get(timestamp);
        		synchronizedLruMap.remove(timestamp);
        	}
 	    	// Eviction passes writeThrough as false.
 	    	if(getDebugLevel()==0)
 	    		System.out.println("Object "+timestamp + " is removed from LRUList. Key is "+key);

 	    	// Evict the object by key value.
 	    	removeObject(key, false);
 	    	size = synchronizedLruMap.size();

		}

    }
    
	@Override
	public String getCacheConfigStr()
	{
		String configStr = super.getCacheConfigStr();
		// This appends, e.g., " CONFIG LRU SIZE 5" to the base configuration string.
		String myConfig = "CONFIG LRU SIZE " + maxEntries;
		return configStr + " " + myConfig;
	}

}
