// Stand-in for WebLogic Portal's com.bea.p13n.cache.CacheFactory (WebLogic
// Portal cannot be had): the portal's registry of caches by name. The host
// registers its cache provider; a cache asked for that does not exist yet is
// created by that provider and kept.
package com.bea.p13n.cache;

import com.bea.p13n.cache.spi.CacheProvider;

import java.util.HashMap;
import java.util.Map;

/**
* CacheFactory holds the portal's caches, made by the registered provider.
*/
public class CacheFactory
    {
    /**
    * Register the cache provider; the caches of a previous one are dropped.
    *
    * @param provider  the CacheProvider
    */
    public static synchronized void setCacheProvider(CacheProvider provider)
        {
        s_provider = provider;
        s_mapCaches.clear();
        }

    /**
    * Determine whether the cache of the name exists.
    *
    * @param sName  the cache name
    *
    * @return true if the cache exists
    */
    public static synchronized boolean cacheExists(String sName)
        {
        return s_mapCaches.containsKey(sName);
        }

    /**
    * Return the cache of the name, asking the provider to create it if it
    * does not exist.
    *
    * @param sName  the cache name
    *
    * @return the Cache
    */
    public static synchronized Cache getCache(String sName)
        {
        Cache cache = (Cache) s_mapCaches.get(sName);
        if (cache == null)
            {
            cache = s_provider.getCache(sName, new CacheConfig());
            s_mapCaches.put(sName, cache);
            }
        return cache;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The registered provider.
    */
    private static CacheProvider s_provider;

    /**
    * The caches by name.
    */
    private static final Map s_mapCaches = new HashMap();
    }
