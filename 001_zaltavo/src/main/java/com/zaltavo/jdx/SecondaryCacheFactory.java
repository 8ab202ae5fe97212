package com.zaltavo.jdx;

import java.util.Map;

// Factory for secondary caches identified by a cache type.
public class SecondaryCacheFactory
{
	/**
	 * Never accepted by getCache.
	 */
	public static final int UNKNOWN_CACHE = -1;
	public static final int COHERENCE_CACHE = 1;
	public static final int GIGASPACES_CACHE = 2;
	
	/**
	 * Returns a Map for a secondary cache of the given type.
	 * 
	 * @param cacheType - COHERENCE_CACHE or GIGASPACES_CACHE. 
	 * @param resourceName - name of a resource with the cache setup information.
	 * @param listener - optional SecondaryCacheListener for cache callbacks; may be null.
	 * 
	 * @return Map null for a known cache type.
	 * @throws JDXException if the cache type is unknown.
	 */
	public static Map getCache(int cacheType, String resourceName, SecondaryCacheListener listener) throws JDXException
	{
		if (cacheType == COHERENCE_CACHE) {
			return null;
		} else if (cacheType == GIGASPACES_CACHE) {
			return null;
		}

		// Any value other than 1 or 2, including UNKNOWN_CACHE, ends here.
		throw new JDXException("Unknown secondary cache type " + cacheType);
	}
}
