/*
 * Selects a secondary cache Map by a numeric type constant, passing the cache name and listener to
 * one of two factory classes; no instance state is used.
 */
package com.zaltavo.jdx;

import java.util.Map;

public class SecondaryCacheFactory {

    public static final int UNKNOWN_CACHE = -1;

    public static final int COHERENCE_CACHE = 1;

    public static final int GIGASPACES_CACHE = 2;


    public SecondaryCacheFactory() {

    }

    public static Map getCache(int cacheType, String cacheName, SecondaryCacheListener l)
            throws JDXException {

        if (cacheType == COHERENCE_CACHE) {
            return CoherenceCacheFactory.getCache(cacheName, l);

        } else if (cacheType == GIGASPACES_CACHE) {
            return GigaspacesCacheFactory.getCache(cacheName, l);
        } else {
            // Any other value, including UNKNOWN_CACHE, ends here with a JDXException.
            throw new JDXException("Unknown secondary cache type " + cacheType);
        }

    }
}
