// Stand-in for the outside cache library's com.tangosol.net.cache.CacheMap
// (that library cannot be had): a map whose entries may expire.
package com.tangosol.net.cache;

import java.util.Map;

/**
* CacheMap is a Map that can store an entry with an expiry delay.
*/
public interface CacheMap
        extends Map
    {
    /**
    * Store the entry with an expiry delay.
    *
    * @param oKey     the key
    * @param oValue   the value
    * @param cMillis  the expiry delay in ms: 0 for the cache's default, a
    *                 negative value for never
    *
    * @return the previous value, or null
    *
    * @throws UnsupportedOperationException if the cache cannot expire
    *         entries
    */
    public Object put(Object oKey, Object oValue, long cMillis);
    }
