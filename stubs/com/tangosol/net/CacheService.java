// Stand-in for the outside cache library's com.tangosol.net.CacheService
// (that library cannot be had): a service that holds caches.
package com.tangosol.net;

import com.tangosol.io.Serializer;

/**
* CacheService is a service that holds named caches.
*/
public interface CacheService
        extends Service
    {
    /**
    * Return the serializer the service uses for the values of its caches.
    *
    * @return the Serializer
    */
    public Serializer getSerializer();
    }
