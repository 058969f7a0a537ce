// Stand-in for WebLogic Portal's com.bea.p13n.cache.CacheConfig (WebLogic
// Portal cannot be had): the portal's settings of a cache, handed to the cache
// provider when the portal asks it for a cache. The project's provider reads
// none of them, so it has no members.
package com.bea.p13n.cache;

/**
* The Portal settings of a cache.
*/
public class CacheConfig
    {
    }
