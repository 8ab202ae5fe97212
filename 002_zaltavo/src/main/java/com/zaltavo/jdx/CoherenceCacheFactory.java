package com.zaltavo.jdx;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.util.Hashtable;
import java.util.Map;

/**
 * This Class serves as a proxy to the Coherence Cache Factory
 */

public class CoherenceCacheFactory {
	/**
	 * Get a Coherence Cache and register a listener with it.
	 * 
	 * @param name
	 *            name associated with the cache
	 * @param scl
	 *            SecondaryCacheListener of interest
	 * @return reference to the cache in question
	 * @throws JDXException
	 *             if no cache with the given name can be found
	 */
	public static Map getCache(String name, SecondaryCacheListener scl) throws JDXException {
		NamedCache nc;
		// Only go to the Factory if we don't have it yet.
		if ((nc = (NamedCache) m_caches.get(name)) == null) {
			nc = CacheFactory.getCache(name);
			if (nc == null) {
				throw new JDXException("Cannot find a Coherence Cache with name " + name);
			}
			m_caches.put(name, nc);
		}
		// A new listener adapter is registered on every call, including when the cache was already
		// held.
		SecondaryCacheListenerAdapter adapter = new SecondaryCacheListenerAdapter(scl);
		nc.addMapListener(adapter);
		return nc;
	}

	private static Hashtable m_caches = new Hashtable();
}
