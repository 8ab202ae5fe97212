/*
 * Declares an object cache for one region, keyed by id, that may be backed by a named secondary
 * cache. The constants give the cache modes, the configuration flags and the default size for LRU
 * caches.
 */
package com.zaltavo.jdx;

public interface JDXCache {
	
	// modes of caching:
	//
	public static final int CACHEMODE_NONE = 0;
	public static final int CACHEMODE_READONLY = 1;
	public static final int CACHEMODE_READWRITE = 2;
	
	// Configuration options for caching:
	//
	public static final int CACHECONFIG_NOLIMIT = 0x0001;
	public static final int CACHECONFIG_LRU = 0x0002;
	
	// Default size for caches with CACHECONFIG_LRU option:
	//
	public static final int LRUCACHE_DEFAULT_SIZE = 1000;
	
	public void setSecondaryCache(int secondLevelCacheType, String secondLevelCacheName) throws JDXException;
	
	public int getSecondaryCacheType();
	
	public String getSecondaryCacheName();

	public String getRegion();

	public JDXCacheEntry createJDXCacheEntry(Object object);
	
	public Object getObject(Object id);

	public Object putObject(Object id, Object object);

	public Object removeObject(Object id);

	public void clear();
	
	public double hitRatio();
	
	public void setDebugLevel(int level);
	
	public String getCacheConfigStr();
	
}
