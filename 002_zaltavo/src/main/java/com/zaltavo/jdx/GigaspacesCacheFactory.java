package com.zaltavo.jdx;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceFinder;
import com.j_spaces.dcache.DCacheMapImpl;
import com.j_spaces.dcache.IDCacheMap;

import java.util.Hashtable;
import java.util.Map;

/**
 * Hands out one distributed cache map per space URL, created on first request and reused
 * afterwards.
 */
public class GigaspacesCacheFactory
{
	private static Hashtable caches = new Hashtable();

	public static synchronized Map getCache(String gigaspacesUrl, SecondaryCacheListener gigaspaceListener) throws JDXException
	{
		String spacesUrl = gigaspacesUrl;

		System.out.println("Getting Gigaspace proxy:" + spacesUrl);

		try {
			IDCacheMap gigaspacesCache;
			Object obj = (Object)caches.get(gigaspacesUrl);
			if(obj==null)
			{
				IJSpace gigSpace;

				// Local caching is on unless "useLocalCache=false" appears, case-insensitively,
				// past the URL's first character. Otherwise "useLocalCache=true" is appended as a query parameter.
				if(spacesUrl.toLowerCase().indexOf("useLocalCache".toLowerCase() + "=false")>0)
				{
					gigSpace = (IJSpace)SpaceFinder.find(spacesUrl);
					System.out.println("No Local Cache Usage for Gigaspaces!");
				}
				else 
				{
					gigSpace = (IJSpace)SpaceFinder.find(spacesUrl + (spacesUrl.indexOf('?') >= 0 ? "&" : "?") + "useLocalCache=true"); 
					System.out.println("Local Cache Used for Gigaspaces!");
				}

				// Create a distributed cache map implementation: 
				// JSpace manages the cache entries
				gigaspacesCache = new DCacheMapImpl(gigSpace); 

				// Keyed by the URL as passed in, before any suffix is added.
				caches.put(gigaspacesUrl, gigaspacesCache);
			}
			else
				gigaspacesCache = (IDCacheMap)obj;
			
			return gigaspacesCache;
		}
		catch (Exception e)
		{
			throw new JDXException("Exception from Gigspaces secondary cache " + gigaspacesUrl + ". Specific error: " + e.getMessage());
		}
	}
}
