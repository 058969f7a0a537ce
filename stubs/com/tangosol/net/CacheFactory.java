// Stand-in for the outside cache library's com.tangosol.net.CacheFactory (that
// library cannot be had): the entry point to the cluster (a single-JVM
// cluster of one member), its services and the log.
package com.tangosol.net;

import com.tangosol.util.Base;

/**
* CacheFactory gives access to the cluster, the cache factories and the log.
*/
public class CacheFactory
        extends Base
    {
    // ----- constants ------------------------------------------------------

    /**
    * The product name.
    */
    public static final String PRODUCT = "Coherence";

    /**
    * The product version.
    */
    public static final String VERSION = "3.5 (stand-in)";


    // ----- static methods -------------------------------------------------

    /**
    * Log a message at LOG_INFO.
    *
    * @param sMessage  the message
    */
    public static void log(String sMessage)
        {
        log(sMessage, LOG_INFO);
        }

    /**
    * Log a message to System.err if its level is at or below LOG_INFO; a
    * smaller level is more severe.
    *
    * @param sMessage  the message
    * @param nLevel    the level
    */
    public static void log(String sMessage, int nLevel)
        {
        if (nLevel <= LOG_INFO)
            {
            err(formatDateTime(getSafeTimeMillis()) + ' ' + PRODUCT + " <" + nLevel + ">: "
                    + sMessage);
            }
        }

    /**
    * Return the builder of ConfigurableCacheFactory objects.
    *
    * @return the CacheFactoryBuilder
    */
    public static CacheFactoryBuilder getCacheFactoryBuilder()
        {
        return s_builder;
        }

    /**
    * Return the cluster.
    *
    * @return the Cluster
    */
    public static Cluster getCluster()
        {
        return s_cluster;
        }

    /**
    * Return the cluster, ensuring it runs (it always does).
    *
    * @return the Cluster
    */
    public static Cluster ensureCluster()
        {
        return s_cluster;
        }

    /**
    * Stop every service, dropping the data of their caches.
    */
    public static void shutdown()
        {
        s_cluster.shutdown();
        }

    /**
    * Release a cache reference.
    *
    * @param cache  the cache
    */
    public static void releaseCache(NamedCache cache)
        {
        cache.release();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The cluster of this JVM.
    */
    private static final LocalCluster s_cluster = new LocalCluster();

    /**
    * The builder of cache factories.
    */
    private static final CacheFactoryBuilder s_builder = new CacheFactoryBuilder();
    }
