package com.zaltavo.jdx;

import java.util.Hashtable;
import java.util.Map;

/**
 * Local Hashtable cache for one region, optionally backed by a secondary cache map. As a listener
 * it applies secondary-cache events to the local table only.
 */
public class JDXCacheImpl implements JDXCache, SecondaryCacheListener
{
	Hashtable entries;	// key to JDXCacheEntry (which has the value)

	String region;
	int cacheMode;	
	boolean readThrough; // can this satisfy a get call or not?

	int secondaryCacheType;
	String secondaryCacheName;
	Map secondaryCache;	// null indicates absence of optional secondary cache.
	
	// PERFORMANCE STATISTICS SUPPORT : ----------------------------
	long totalGetCalls, hitCount;
	protected int debugLevel_;
	
	public JDXCacheImpl(String region, int cacheMode)
	{
		this.region = region;
		this.cacheMode = cacheMode;
		// Only cacheMode 1 lets a local miss be filled from the secondary cache.
		this.readThrough = (cacheMode == 1);
		this.entries = new Hashtable ();
		
		this.secondaryCache = null;
		this.secondaryCacheType = -1;
		this.secondaryCacheName = null;
		
		totalGetCalls = hitCount = 0;
		debugLevel_ = 5;
	}
	
	public void setSecondaryCache(int cacheType, String cacheName) throws JDXException
	{
		// Obtain the secondary cache; this object listens to its changes
		this.secondaryCache = SecondaryCacheFactory.getCache(cacheType, cacheName, this);
		
		this.secondaryCacheType = cacheType;
		this.secondaryCacheName = cacheName;
	}
	
	public int getSecondaryCacheType()
	{
		return this.secondaryCacheType;
	}
	
	public String getSecondaryCacheName()
	{
		return this.secondaryCacheName;
	}
	
	public JDXCacheEntry createJDXCacheEntry(Object obj)
	{
		return new SimpleCacheEntry (obj);
	}	
	
	protected JDXCacheEntry get (Object lookupKey)
	{
		return (JDXCacheEntry) entries.get(lookupKey); 
	}
	
	/**
	 * Looks up an entry locally; on a miss in read-through mode the
	 * secondary cache is consulted and its value cached locally.
	 */
	protected JDXCacheEntry getCacheEntry (Object lookupKey, JDXCache myCache)
	{
		JDXCacheEntry cacheEntry = (JDXCacheEntry) entries.get(lookupKey);
		Object obj;
		// Without read-through, a secondary hit is fetched but neither stored nor returned, so it
		// counts as a miss.
		if (cacheEntry == null && secondaryCache != null)
		{
			obj = secondaryCache.get(lookupKey);	// Returns the object instance itself
			if (readThrough && obj != null)
			{
				cacheEntry = myCache.createJDXCacheEntry (obj);	// wrap it the way I want.
				entries.put (lookupKey, cacheEntry);	// all read-throughs have to be cached.
			}
		}
		
		totalGetCalls++;
		if (cacheEntry != null)
		{
			hitCount++;
			// Logs every hit, but only at debug level 0.
			if (debugLevel_ == 0) {
				System.out.println("Number of hits: " + hitCount + " Total get call "
						+ totalGetCalls);
			}
		}
		return cacheEntry;
	}

	protected JDXCacheEntry putCacheEntry(Object lookupKey, Object obj, JDXCache myCache, boolean writeThrough)
	{
		// myCache chooses the entry wrapper, so subclasses can store their own entry types.
		JDXCacheEntry cacheEntry = myCache.createJDXCacheEntry(obj);
		JDXCacheEntry oldEntry = (JDXCacheEntry)entries.put(lookupKey, cacheEntry);	// may be null if already didn't exist in the cache!

		Object oldValue = null;
		if (oldEntry  != null)
			oldValue = (Object)oldEntry.getObject();

		// Write-through is skipped when the same instance is stored again. The check compares
		// identity, not equals().
		if ((oldValue != obj) && (writeThrough && secondaryCache != null))
			secondaryCache.put(lookupKey, obj);

		return oldEntry;
	}

	protected JDXCacheEntry removeCacheEntry (Object key, boolean writeThrough)
	{
		JDXCacheEntry cacheEntry = (JDXCacheEntry) entries.remove (key);	// may be null

		if (writeThrough && secondaryCache != null)
			secondaryCache.remove(key);

		return cacheEntry;	// must be used by callers to determine if an update did occur.
	}

	public Object getObject (Object lookupKey)
	{
		// The cast assumes createJDXCacheEntry returns a SimpleCacheEntry. A subclass that wraps
		// differently would get a ClassCastException here.
		SimpleCacheEntry cacheEntry = (SimpleCacheEntry) getCacheEntry (lookupKey, this);
		if (cacheEntry != null)
			return cacheEntry.getObject();
		else
			return null;
	}

	public Object putObject (Object lookupKey, Object obj, boolean writeThrough)
	{
		SimpleCacheEntry oldEntry = (SimpleCacheEntry)putCacheEntry (lookupKey, obj, this, writeThrough);
        if (oldEntry == null) return null;
 
        return oldEntry.getObject();  // The old value 
	}

	public Object putObject (Object lookupKey, Object obj)
	{
		// Add to this cache. Write-through to secondary storage.
		return putObject (lookupKey, obj, true);
	}

	public Object removeObject (Object lookupKey, boolean writeThrough)
	{
		SimpleCacheEntry oldEntry = (SimpleCacheEntry)removeCacheEntry (lookupKey, writeThrough);
        if (oldEntry != null)
        {
            return oldEntry.getObject();  // The old value 
        }
        return null;
	}

	public Object removeObject (Object lookupKey)
	{
		return removeObject (lookupKey, true);
	}

	/**
	 * Listener callbacks pass writeThrough=false, so changes coming from the secondary cache are
	 * not written back to it.
	 */
	public Object entryInserted (Object lookupKey, Object obj)
	{
		return putObject (lookupKey, obj, false);
	}

	public Object entryUpdated (Object lookupKey, Object obj)
	{
		return putObject (lookupKey, obj, false);
	}

	public Object entryDeleted (Object lookupKey)
	{
		return removeObject (lookupKey, false);
	}

	/**
	 * Clears only the local entries. The secondary cache and the statistics are kept.
	 */
	public void clear ()
	{
		entries.clear ();
	}

	public String getRegion ()
	{
		return region;
	}

	//---------------------------------------------------------------------------
	public void setDebugLevel(int debugLevel_) {
		this.debugLevel_ = debugLevel_;
	}

	public int getDebugLevel() {
		return this.debugLevel_;
	}

	protected long totalGetCalls()
	{
		return this.totalGetCalls;
	}

	public double hitRatio()
	{
		// With no calls yet this returns 0 instead of dividing by zero. For example, 3 hits in 4
		// calls gives 0.75.
		if (totalGetCalls == 0)
			return 0;
		else
			return (double) hitCount * 1.0 / (double) totalGetCalls;
	}

	public String getCacheConfigStr()
	{
		if (cacheMode == CACHEMODE_READWRITE)
			return "CACHE MODE READWRITE";
		return  "CACHE MODE READONLY";
	}

	//---------------------------------------------------------------------------
	public String toString ()
	{
		return entries.toString();
	}
}
