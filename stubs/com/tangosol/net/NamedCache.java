// Stand-in for the outside cache library's com.tangosol.net.NamedCache (that
// library cannot be had): a named cache with locks, agents, queries and
// listeners.
package com.tangosol.net;

import com.tangosol.net.cache.CacheMap;
import com.tangosol.util.ConcurrentMap;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;

import java.util.Set;

/**
* NamedCache is a cache obtained by name from a ConfigurableCacheFactory.
*/
public interface NamedCache
        extends InvocableMap, ConcurrentMap, CacheMap
    {
    /**
    * Return the name of the cache.
    *
    * @return the cache name
    */
    public String getCacheName();

    /**
    * Return the service holding the cache.
    *
    * @return the CacheService
    */
    public CacheService getCacheService();

    /**
    * Release this reference to the cache; the data stays.
    */
    public void release();

    /**
    * Return whether this reference can still be used.
    *
    * @return false once released or once the service stopped
    */
    public boolean isActive();

    /**
    * Return the keys of the entries matching the filter.
    *
    * @param filter  the filter
    *
    * @return a new Set of keys
    */
    public Set keySet(Filter filter);

    /**
    * Register a listener for the changes of all entries.
    *
    * @param listener  the listener
    */
    public void addMapListener(MapListener listener);

    /**
    * Unregister a listener registered with addMapListener.
    *
    * @param listener  the listener
    */
    public void removeMapListener(MapListener listener);
    }
