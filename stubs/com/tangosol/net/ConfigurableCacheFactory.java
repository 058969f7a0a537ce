// Stand-in for the outside cache library's
// com.tangosol.net.ConfigurableCacheFactory (that library cannot be had): the
// caches and services named by a cache configuration.
package com.tangosol.net;

/**
* ConfigurableCacheFactory hands out the caches and services of a cache
* configuration.
*/
public interface ConfigurableCacheFactory
    {
    /**
    * Return the cache of the name, from the scheme its name maps to.
    *
    * @param sName   the cache name
    * @param loader  the class loader of the caller
    *
    * @return the NamedCache
    */
    public NamedCache ensureCache(String sName, ClassLoader loader);

    /**
    * Return the running service of the name.
    *
    * @param sName  the service name
    *
    * @return the Service
    */
    public Service ensureService(String sName);
    }
