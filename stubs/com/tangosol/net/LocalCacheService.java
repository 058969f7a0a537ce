// Stand-in for the local cache service of the outside cache library (that
// library cannot be had): the "LocalCache" service, whose caches hold their
// objects by reference in an unlimited LocalCache per cache name.
package com.tangosol.net;

import com.tangosol.io.DefaultSerializer;
import com.tangosol.io.Serializer;
import com.tangosol.net.cache.LocalCache;
import com.tangosol.net.cache.WrapperNamedCache;

/**
* LocalCacheService is the CacheService of local-scheme caches.
*/
class LocalCacheService
        extends SimpleService
        implements CacheService
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a running service.
    *
    * @param sName  the service name
    */
    LocalCacheService(String sName)
        {
        super(sName, TYPE);
        }


    // ----- CacheService interface -----------------------------------------

    /**
    * {@inheritDoc}
    */
    public Serializer getSerializer()
        {
        return m_serializer;
        }


    // ----- internal -------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    synchronized NamedCache ensureCache(String sName)
        {
        LocalCache map = (LocalCache) m_mapCaches.get(sName);
        if (map == null)
            {
            m_mapCaches.put(sName, map = new LocalCache(Integer.MAX_VALUE));
            }
        return new WrapperNamedCache(map, sName)
            {
            public CacheService getCacheService()
                {
                return LocalCacheService.this;
                }

            public boolean isActive()
                {
                return super.isActive() && LocalCacheService.this.isRunning();
                }
            };
        }


    // ----- constants and data members -------------------------------------

    /**
    * The service type.
    */
    static final String TYPE = "LocalCache";

    /**
    * The serializer reported by getSerializer (the caches do not serialize).
    */
    private final Serializer m_serializer = new DefaultSerializer();
    }
