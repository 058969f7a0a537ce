// Stand-in for WebLogic Portal's com.bea.p13n.cache.spi.CacheProvider
// (WebLogic Portal cannot be had): the base of a cache provider that the
// portal loads and asks for its caches. The portal gives each provider the
// identifier of its scope.
package com.bea.p13n.cache.spi;

import com.bea.p13n.cache.Cache;
import com.bea.p13n.cache.CacheConfig;

/**
* A CacheProvider creates, flushes and releases the portal's caches.
*/
public abstract class CacheProvider
    {
    // ----- CacheProvider methods ------------------------------------------

    /**
    * Return the identifier of the provider.
    *
    * @return the provider id
    */
    public abstract String getProviderId();

    /**
    * Return the vendor of the provider.
    *
    * @return the vendor
    */
    public abstract String getVendorInfo();

    /**
    * Return the version of the provider.
    *
    * @return the version
    */
    public abstract String getVersionString();

    /**
    * Start the provider; the portal calls it once the scope is set.
    */
    public abstract void init();

    /**
    * Stop the provider.
    */
    public abstract void release();

    /**
    * Create a cache.
    *
    * @param sName   the cache name
    * @param config  the portal's settings of the cache
    *
    * @return the new Cache
    */
    public abstract Cache getCache(String sName, CacheConfig config);

    /**
    * Flush a key, or every key, of a cache in every portal server.
    *
    * @param sName  the cache name
    * @param oKey   the key, or null for all
    */
    public abstract void flushCache(String sName, Object oKey);

    /**
    * Release a cache.
    *
    * @param cache  the Cache
    */
    public abstract void releaseCache(Cache cache);


    // ----- accessors ------------------------------------------------------

    /**
    * Return the identifier of the scope the provider serves.
    *
    * @return the scope identifier
    */
    public String getScopeIdentifier()
        {
        return m_sScopeId;
        }

    /**
    * Set the identifier of the scope the provider serves (the portal does
    * this before init()).
    *
    * @param sScopeId  the scope identifier
    */
    public void setScopeIdentifier(String sScopeId)
        {
        m_sScopeId = sScopeId;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The scope identifier.
    */
    private String m_sScopeId;
    }
