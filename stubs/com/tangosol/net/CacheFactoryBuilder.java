// Stand-in for the outside cache library's com.tangosol.net.CacheFactoryBuilder
// (that library cannot be had): builds cache factories from cache
// configuration files on the class path.
package com.tangosol.net;

/**
* CacheFactoryBuilder makes and releases ConfigurableCacheFactory objects.
*/
public class CacheFactoryBuilder
    {
    /**
    * Return a factory for the cache configuration read from the class path.
    *
    * @param sConfigPath  the resource name of the configuration XML
    * @param loader       the class loader to read it with
    *
    * @return a new ConfigurableCacheFactory
    */
    public ConfigurableCacheFactory getConfigurableCacheFactory(String sConfigPath, ClassLoader loader)
        {
        return new DefaultConfigurableCacheFactory(
                DefaultConfigurableCacheFactory.loadConfig(sConfigPath, loader));
        }

    /**
    * Release a factory and the cache references it handed out; the services
    * keep running.
    *
    * @param factory  the factory, or null
    */
    public void release(ConfigurableCacheFactory factory)
        {
        if (factory instanceof DefaultConfigurableCacheFactory)
            {
            ((DefaultConfigurableCacheFactory) factory).release();
            }
        }
    }
