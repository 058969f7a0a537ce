// Stand-in for WebLogic Portal's com.bea.p13n.cache.CacheReloader (WebLogic
// Portal cannot be had): the application's callback that supplies a fresh
// value of a cache entry.
package com.bea.p13n.cache;

/**
* A CacheReloader returns the current value of a cache entry.
*/
public interface CacheReloader
    {
    /**
    * Return the current value of an entry.
    *
    * @param sCacheName  the name of the cache
    * @param oKey        the key
    * @param oValueOld   the value in the cache, or null
    *
    * @return the new value, or null to remove the entry
    */
    public Object reload(String sCacheName, Object oKey, Object oValueOld);
    }
