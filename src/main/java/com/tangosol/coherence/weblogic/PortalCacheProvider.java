package com.tangosol.coherence.weblogic;

import com.bea.p13n.cache.Cache;
import com.bea.p13n.cache.CacheConfig;
import com.bea.p13n.cache.CacheReloader;
import com.bea.p13n.cache.spi.CacheProvider;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.license.CoherenceApplicationEdition;
import com.tangosol.net.AbstractInvocable;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.net.InvocationService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.CacheMap;
import com.tangosol.net.cache.LocalCache;
import com.tangosol.run.xml.SimpleDocument;
import com.tangosol.run.xml.XmlConfigurable;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;
import com.tangosol.util.ChainedMap;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.ConcurrentMap;
import com.tangosol.util.Converter;
import com.tangosol.util.ConverterCollections;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.NullImplementation;
import com.tangosol.util.SegmentedConcurrentMap;
import com.tangosol.util.WrapperException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * A Portal CacheProvider implementation whose Caches delegate to Coherence
 * NamedCaches qualified by the provider's scope identifier.
 */
public class PortalCacheProvider
        extends CacheProvider
        implements XmlConfigurable
    {
        /**
         * Accessor for the configuration of the CacheProvider.
         *
         * @return the provider's XML configuration
         */
        public synchronized XmlElement getConfig()
            {
            return m_xmlConfig;
            }

        /**
         * Configure the provider.
         *
         * @param xmlConfig  the XML configuration for the provider
         */
        public synchronized void setConfig(XmlElement xmlConfig)
            {
            // The configuration can be applied only once, and a second call throws. Missing
            // elements fall back to false for the flags, ":" for the separator and
            // INVOCATION_SERVICE_NAME for the service.
            if (m_xmlConfig == null)
                {
                m_fClusterOwned           = xmlConfig.getSafeElement("cluster-owned")              .getBoolean();
                m_fEntrySetRealized       = xmlConfig.getSafeElement("entry-set-realized")         .getBoolean();
                m_fReloadableCacheSupported = xmlConfig.getSafeElement("reloadable-cache-supported").getBoolean();
                m_sScopeSeparator         = xmlConfig.getSafeElement("scope-separator")            .getString(":");
                m_sInvocationServiceName  = xmlConfig.getSafeElement("invocation-service-name")    .getString(INVOCATION_SERVICE_NAME);
                m_xmlConfig = xmlConfig;
                }
            else
                {
                throw new IllegalStateException("Provider has already been configured.");
                }
            }
        
        /**
         * Return a human-readable description for this PortalCacheProvider.  The format
         * and content of the description is subject to change.
         *
         * @return a human-readable description for the PortalCacheProvider; never <code>null</code>
         */
        public String toString()
            {
            return new StringBuffer(ClassHelper.getSimpleName(getClass()))
                .append('{')
                .append(getDescription())
                .append('}')
                .toString();
            }        
  

    // ----- CacheProvider methods --------------------------------------- 
    
    public String getProviderId()
        {
        // Identifies this provider to the Portal; the version string and vendor info below are
        // descriptive only.
        return "com.tangosol.coherence.weblogic";
        }
    
    public String getVendorInfo()
        {
        return CacheFactory.PRODUCT;
        }
    
    public String getVersionString()
        {
        return "1.1";
        }
    
    /**
     * Helper for {@link #toString()}.
     *
     * @return this PortalCacheProvider's description text
     */
    protected String getDescription()
        {
        return new StringBuffer("Vendor=")
                .append(getVendorInfo())
                .append(", Version=")
                .append(getVersionString())
                .append(", Id=")
                .append(getProviderId())
                .append(", ScopeId=")
                .append(getScopeIdentifier())
                .append(", ClusterOwned=")
                .append(isClusterOwned())
                .append(", EntrySetRealized=")
                .append(isEntrySetRealized())
                .append(", ReloadableCacheSupported=")
                .append(isReloadableCacheSupported())
                .append(", ScopeSeparator=")
                .append(getScopeSeparator())
                .append(", InvocationServiceName=")
                .append(getInvocationServiceName())
                .toString();
        }
              
    
    public void  init()
        {
        XmlElement xmlConfig;
        
        // load configuration
        try
            {
            xmlConfig = DefaultConfigurableCacheFactory.loadConfig(PATH_PROVIDER_CONFIG);
            }
        catch (Exception e)
            {
            // create a configuration that will use the defaults
            CacheFactory.log("Could not load PortalCacheProvider configuration file \"" + PATH_PROVIDER_CONFIG + "\". Using default configuration.", CacheFactory.LOG_INFO);
            // An empty document, so every setting takes its default.
            xmlConfig = new SimpleDocument("portal-provider-config");
            }
        
        // configure the provider
        setConfig(xmlConfig);                
        
        // initialize the invocation service
        ensureInvocationService();
        
        CacheFactory.log("Initialized: " + toString(), 4);
        }
    
    public void release()
        {
        CacheFactory.log("Releasing: " + toString(), 4);
        
        // Only a provider configured as cluster owner shuts down every clustered service in this
        // JVM. Otherwise only its own cache factory is released, leaving other users of the
        // cluster running.
        if (isClusterOwned())
            {
            // the provider owns the cluster, so shut down all services
            CacheFactory.log("Shutting down all clustered services.", 4);
            CacheFactory.shutdown();
            }
        else
            {
            CacheFactory.getCacheFactoryBuilder().release(m_factory);
            }
        
        // release the ConfigurableCacheFactory
        m_factory = null;
        }
    
    public Cache            getCache(String sName, CacheConfig config)
        {
        if (sName == null || sName.length() == 0)
            {
            throw new IllegalArgumentException("Illegal Cache name: " + sName);
            }

        // For example, with the default separator ":" and a scope identifier "p1", the Cache
        // "users" maps to the NamedCache "users:p1". The CacheConfig argument is not consulted.
        Cache cache = instantiateCacheImpl(sName, getNamedCache(getQualifiedCacheName(sName)));
        CacheFactory.log("Created: " + cache, 4);
        return cache;               
        }
    
    public void             flushCache(String sName, Object oKey)
        {
        Base.azzert(sName != null);

        // flush the local Cache object
        Cache cache = getCache(sName);
        if (cache instanceof CacheImpl)
            {
            ((CacheImpl) cache).flush(oKey, true);
            }

        // flush the cache on the other JVMs in the cluster
        if (oKey != null && !(oKey instanceof Serializable))
            {
            // A key that is not Serializable cannot be shipped to the other members, so it is
            // replaced with null, and a null key makes each remote FlushAgent flush every key of
            // that Cache rather than just the one entry.
            oKey = null;
            }
        InvocationService service = ensureInvocationService();
        Set                 setMembers = service.getInfo().getServiceMembers();
        // Other members are told only when someone besides this member runs the invocation
        // service. The local member is taken out of the target set because its Cache was flushed
        // just above. No observer is passed to execute, so the call does not wait for or report
        // the agents' results.
        if (setMembers.size() > 1)
            {
            setMembers.remove(CacheFactory.ensureCluster().getLocalMember());
            service.execute(instantiateFlushAgent(sName, oKey), setMembers, null);
            }        
        }
    
    public void             releaseCache(Cache cache)
        {
        if (cache instanceof CacheImpl)
            {
            ((CacheImpl) cache).release();
            CacheFactory.log("Released: " + cache, 4);
            }
        }
    
    
    
    /**
     * Retrieve a Cache by name or return null.
     *
     * @param sName  the name of the Cache to retrieve
     *
     * @return  a Cache with the passed name or null
     */
    protected static Cache getCache(String sName)
        {
        // Returns null when no Portal Cache has this name. A cache found here may belong to
        // another provider, which is why callers check instanceof CacheImpl.
        return com.bea.p13n.cache.CacheFactory.cacheExists(sName) ?
            com.bea.p13n.cache.CacheFactory.getCache(sName) :
            null;
        }    
    
    /**
     * Convert an unqualified, local cache name (assumed to be unique to this provider instance)
     * to a qualified name.  The qualified name is the qualified name used by the Provider as the
     * name of the {@link NamedCache} for a cache with the specified local name; it is the result
     * of adding a scope identifier as a suffix to the local Cache name.
     *
     * @param sName  the local name of the Cache
     *
     * @return the qualified name to lookup or create a {@link NamedCache} for the local Cache name
     */
    protected String getQualifiedCacheName(String sName)
        {
        if (sName == null)
            {
            throw new IllegalArgumentException();
            }
        
        // validate that the Cache name does not contain the scope separator
        String sSeparator = getScopeSeparator();        
        // The separator is rejected in local names so that getUnqualifiedCacheName can cut at the
        // first occurrence. A name such as "a:b" would otherwise come back as "a".
        if (sName.indexOf(sSeparator) > -1)
            {
            throw new IllegalArgumentException("A Cache name cannot contain \"" + sSeparator + "\": " + sName);
            }
        
        // add the scope identifier as a suffix to the local Cache name
        return new StringBuffer(sName)
                .append(sSeparator)
                .append(getScopeIdentifier())
                .toString();
        }
    
    /**
     * Convert a qualified, global cache name to a local cache name by
     * stripping everything from the scope separator on.
     *
     * @param sName  the global name of the Cache
     *
     * @return the local name of the Cache
     */
    protected String getUnqualifiedCacheName(String sName)
        {
        if (sName == null)
            {
            throw new IllegalArgumentException();
            }
        // Everything from the first separator onward is cut, so "users:p1" becomes "users". A name
        // without a separator is returned unchanged.
        int i = sName.indexOf(getScopeSeparator());
        return i > -1 ? sName.substring(0, i) : sName;
        }    
    
    /**
     * Ensure the InvocationService used by this provider is running.
     *
     * @return the InvocationService
     */
    protected InvocationService ensureInvocationService()
        {
        InvocationService service = m_serviceInvocation;
        if (service == null)
            {
            // ensure the invocation service
            service = m_serviceInvocation = (InvocationService)
                getConfigurableCacheFactory().ensureService(getInvocationServiceName());
            service.setContextClassLoader(getClass().getClassLoader());
            }
        return service;
        }    
    
    /**
     * Determine if the given NamedCache is a LocalCache.
     *
     * @param cache  a NamedCache
     *
     * @return <tt>true</tt> iff the specified cache is a LocalCache
     */
    protected static boolean isLocalCache(NamedCache cache)
        {
        CacheService service = cache.getCacheService();
        // Compares the service type name, "LocalCache" exactly.
        return service.getInfo().getServiceType().equals("LocalCache");
        }

    /**
     * Instantiate the appropriate {@link CacheImpl} for the given local
     * Cache name and {@link NamedCache}.
     *
     * @param sName  the local Cache name
     * @param cache  the NamedCache to use as the delegate
     *
     * @return the appropriate CacheImpl
     */
    protected CacheImpl instantiateCacheImpl(String sName, NamedCache cache)
        {
        // The choice comes from the provider configuration, so every Cache from one provider has
        // the same type.
        return isReloadableCacheSupported() ?
            new ReloadableCacheImpl(sName, cache) :
            new CacheImpl          (sName, cache);
        }


    /**
     * Synchronized so that concurrent first callers build only one factory. The cluster is joined
     * and the edition check runs before the factory is created. Only the message of a failure is
     * kept in the rethrown exception.
     */
    protected synchronized ConfigurableCacheFactory getConfigurableCacheFactory()
        {
        ConfigurableCacheFactory factory = m_factory;
        if (factory == null)
            {
            try
                {
                // ensure we're running in a proper edition
                CacheFactory.getCluster();
                new CoherenceApplicationEdition();
                }
            catch (RuntimeException re)
                {
                throw new RuntimeException("PortalCacheProvider: " + re.getMessage());
                }
            
            // obtain the factory configuration resource name
            String sPath = PATH_CACHE_CONFIG;

            // Dropped by release(), so the next call after release builds a new factory.
            factory = m_factory = CacheFactory.getCacheFactoryBuilder().
                getConfigurableCacheFactory(sPath, getClass().getClassLoader());            
            }
        return factory;
        }
    
    protected NamedCache getNamedCache(String sName)
        {
        // Caches are ensured with the provider's class loader, so their values resolve against the
        // provider's classes.
        return getConfigurableCacheFactory().
                ensureCache(sName, getClass().getClassLoader());
        }
   
    /**
     * Put a cache entry having the expected expiration delay value.
     *
     * @param cache     the target NamedCache
     * @param oKey      the key to put into the Cache
     * @param oValue    the value associated with the key
     * @param cMillis   the expiration delay (same units as Portal-provided expiration delay)
     *
     * @return the previous value associated with the specified key
     */
    protected static Object put(CacheMap cache, Object oKey, Object oValue, long cMillis)
        {
        // An expiry of 0 means no explicit expiry, so the plain put applies the cache's own
        // default. A delegate that does not support a per-entry expiry gets the value without one
        // rather than failing.
        if (cMillis != 0)
            {
            try
                {
                return cache.put(oKey, oValue, cMillis);
                }
            catch (UnsupportedOperationException e)
                {
                // fall through to simple put()
                }
            }
        return cache.put(oKey, oValue);
        }

    /**
     * Put a cache entry having the expected expiration delay value, but do not
     * return the previous associated value for the specified key.
     *
     * @param cache   the target NamedCache
     * @param oKey    the key to put into the Cache
     * @param oValue  the value associated with the key
     * @param cMillis the expiration delay (same units as Portal-provided expiration delay)
     */
    protected static void putBlind(CacheMap cache, Object oKey, Object oValue, long cMillis)
        {
        if (cMillis != 0)
            {
            try
                {
                cache.put(oKey, oValue, cMillis);
                return;
                }
            catch (UnsupportedOperationException e)
                {
                // fall through to simple putAll()
                }
            }
        // putAll of a single entry stores the value without returning the previous one, so the old
        // value is neither fetched nor deserialized.
        cache.putAll(Collections.singletonMap(oKey, oValue));
        }
    
    
    // ----- inner class: CacheImpl -----------------------------------------
    
    /**
     * An implementation of the Portal {@link Cache}.  It delegates to a
     * {@link NamedCache}.
     */
    protected class CacheImpl
            implements Cache
        {
        // ----- constructors ---------------------------------------------
        
        /**
         * Instantiate an CacheImpl.
         *
         * @param sName  the unqualified name of this CacheImpl
         * @param cache  the {@link NamedCache} to delegate to (the qualified Cache)
         */
        protected CacheImpl(String sName, NamedCache cache)
            {
            Base.azzert(sName != null);
            Base.azzert(cache != null);

            m_sName         = sName;
            m_cache         = cache;
            m_mapEntryInfo = instantiateEntryInfoMap();
            m_fEnabled      = true;
            }
        
        
        // ----- CacheProvider.Cache methods ------------------------------

        public CacheReloader getReloader(Object oKey)
            {
            // This class has no reloader support; ReloadableCacheImpl overrides these methods. A
            // disabled Cache ignores the call instead of throwing.
            if (isEnabled())
                {
                throw new UnsupportedOperationException();
                }
            return null;
            }

        public void setReloader(Object oKey, CacheReloader reloader)
                {
                if (isEnabled())
                    {
                    throw new UnsupportedOperationException();
                    }
                }

        public CacheReloader unsetReloader(Object oKey)
                {
                if (isEnabled())
                    {
                    throw new UnsupportedOperationException();
                    }
                return null;
                }

        public Object put(Object oKey, Object oValue, CacheReloader reloader)
                {
                return put(oKey, oValue, 0, reloader);
                }

        public Object put(Object oKey, Object oValue, long cMillis, CacheReloader reloader)
                {
                if (isEnabled())
                    {
                    throw new UnsupportedOperationException();
                    }
                return null;
                }

        public void reload(Object oKey)
                {
                if (isEnabled())
                    {
                    throw new UnsupportedOperationException();
                    }
                }

        public Object put(Object oKey, Object oValue)
            {
            return put(oKey, oValue, 0);
            }
        
        public Object put(Object oKey, Object oValue, long cMillis)
            {
            // A null key, or a Cache that is disabled or whose delegate is no longer active, makes
            // the call a no-op that returns null.
            if (isEnabled() && oKey != null)
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                // A wait of -1 blocks until the key lock is obtained. This per-key lock keeps the
                // entry info and the place the value lives consistent with each other.
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    EntryInfo info = (EntryInfo) mapEntryInfo.get(oKey);
                    return put(oKey, oValue, cMillis, info, false);
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            return null;
            }

        public Object get(Object oKey)
            {
            if (isEnabled() && oKey != null)
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                final NamedCache cache = getNamedCache();
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    EntryInfo info = (EntryInfo) mapEntryInfo.get(oKey);
                    if (info == null || !info.isLocal())
                        {
                        return cache.get(oKey);
                        }

                    // The key is marked local, but the local cache may have evicted or expired the
                    // value; it holds at most 100 units for an hour. In that case the marker is
                    // cleared and the read falls back to the delegate, which yields null because
                    // the delegate copy was removed when the value went local.
                    Object oValue = ensureLocalCache().get(oKey);
                    if (oValue == null)
                        {
                        info.setLocal(false);
                        compactEntryInfoMap(mapEntryInfo, oKey, info);
                        oValue = cache.get(oKey);
                        }
                    return oValue;
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            return null;
            }
        
        public void clear()
            {
            if (isEnabled())
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                final NamedCache cache = getNamedCache();
                // LOCK_ALL holds off every per-key operation on this Cache while the local cache,
                // the entry infos and the delegate are cleared.
                mapEntryInfo.lock(ConcurrentMap.LOCK_ALL, -1L);
                try
                    {
                    // clear the local cache
                    LocalCache cacheLocal = getLocalCache();
                    if (cacheLocal != null)
                        {
                        cacheLocal.clear();
                        }

                    // clear this cache
                    mapEntryInfo.clear();
                    cache.clear();
                    }
                finally
                    {
                    mapEntryInfo.unlock(ConcurrentMap.LOCK_ALL);
                    }
                }
            }

        public Object remove(Object oKey)
            {
            if (isEnabled() && oKey != null)
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                final NamedCache cache = getNamedCache();
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    Object oLocal;
                    LocalCache cacheLocal = getLocalCache();
                    if (cacheLocal == null)
                        {
                        oLocal = null;
                        }
                    else
                        {
                        oLocal = cacheLocal.remove(oKey);
                        }

                    mapEntryInfo.remove(oKey);
                    Object oDelegate = cache.remove(oKey);
                    // The local value is preferred as the return value. The key is removed from
                    // both stores and its info is dropped in any case.
                    return oLocal == null ? oDelegate : oLocal;
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            return null;
            }

        public int size()
            {
            if (isEnabled())
                {
                NamedCache cache = getNamedCache();
                LocalCache cacheLocal = getLocalCache();
                // The count is the delegate size plus the local size, with no check for keys that
                // might be in both.
                return cacheLocal == null ? cache.size() : cache.size() + cacheLocal.size();
                }
            return -1;
            }

        public Set keySet()
            {
            if (isEnabled())
                {
                NamedCache cache = getNamedCache();
                LocalCache cacheLocal = getLocalCache();
                if (cacheLocal == null)
                    {
                    return cache.keySet();
                    }
                try
                    {
                    // The local cache is placed first in the chain. Building the view can throw
                    // ConcurrentModificationException while the local cache is changing. In that
                    // case the view is rebuilt once while holding the local cache's monitor, and a
                    // second failure propagates.
                    return new ChainedMap(cacheLocal, cache).keySet();
                    }
                catch (ConcurrentModificationException e)
                    {
                    // retry while holding the local cache's monitor
                    synchronized (cacheLocal)
                        {
                        return new ChainedMap(cacheLocal, cache).keySet();
                        }
                    }
                }
            return NullImplementation.getSet();
            }

        public Set entrySet()
            {
            if (isEnabled())
                {
                final NamedCache cache = getNamedCache();
                final LocalCache cacheLocal = getLocalCache();

                Set set;
                // Both branches return values, not Map.Entry objects. The realized copy is a
                // HashSet, so equal values stored under different keys appear in it once.
                if (isEntrySetRealized())
                    {
                    if (cacheLocal == null)
                        {
                        set = new HashSet(cache.values());
                        }
                    else
                        {
                        try
                            {
                            set = new HashSet(new ChainedMap(cacheLocal, cache).values());
                            }
                        catch (ConcurrentModificationException e)
                            {
                            // retry while holding the local cache's monitor
                            synchronized (cacheLocal)
                                {
                                set = new HashSet(new ChainedMap(cacheLocal, cache).values());
                                }
                            }
                        }
                    }
                else
                    {
                    if (cacheLocal == null)
                        {
                        set = cache.entrySet();
                        }
                    else
                        {
                        try
                            {
                            set = new ChainedMap(cacheLocal, cache).entrySet();
                            }
                        catch (ConcurrentModificationException e)
                            {
                            synchronized (cacheLocal)
                                {
                                set = new ChainedMap(cacheLocal, cache).entrySet();
                                }
                            }
                        }
                    // Entries from the delegate, or from the chained local and delegate view, are
                    // turned into their values. The unmodifiable wrapper rejects writes through
                    // the view.
                    Converter converter = new Converter()
                        {
                        public Object convert(Object o)
                            {
                            return ((Map.Entry) o).getValue();
                            }
                        };
                    // expose the entries' values through a read-only view
                    set = ConverterCollections.getSet(set, converter, NullImplementation.getConverter());
                    set = Collections.unmodifiableSet(set);
                    }
                return set;
                }
            return NullImplementation.getSet();
            }

        public boolean containsKey(Object oKey)
            {
            if (isEnabled() && oKey != null)
                {
                NamedCache cache = getNamedCache();
                LocalCache cacheLocal = getLocalCache();
                // The delegate is checked first and the local cache only when the delegate misses.
                return cacheLocal == null ? cache.containsKey(oKey) :
                    cache.containsKey(oKey) || cacheLocal.containsKey(oKey);
                }
            return false;
            }

        /**
         * Time-to-live, size limits and statistics are not tracked here. Getters return -1 and
         * setters are ignored.
         */
        public long getTtl()
            {
            return -1;
            }

        public void setTtl(long cMillis)
            {
            }

        public int  getMaxEntries()
            {
            return -1;
            }

        public void setMaxEntries(int cEntries)
            {
            }

        public String getName()
            {
            return m_sName;
            }

        public boolean isEnabled()
            {
            // A Cache also counts as disabled once its delegate NamedCache is no longer active,
            // for example after release(), so every operation then becomes a no-op.
            return m_fEnabled && getNamedCache().isActive();
            }

        public void setEnabled(boolean fEnabled)
            {
            if (m_fEnabled != fEnabled)
                {
                // Disabling drops all local state and, when the delegate is a LocalCache, its
                // contents too. Enabling again does not restore them.
                if (!fEnabled)
                    {
                    flush(null);
                    }
                m_fEnabled = fEnabled;
                }
            }

        public void resetStats()
            {
            }

        public long getHitCount()
            {
            return -1;
            }

        public long getMissCount()
            {
            return -1;
            }

        public int  getHitRate()
           {
           return -1;
           }

        
        // ----- Object methods -------------------------------------------
        
        /**
         * Return a human-readable description for this Cache.  The format
         * and content of the description is subject to change.
         *
         * @return a human-readable description for the Cache; never <code>null</code>
         */
        public String toString()
            {
            return new StringBuffer(ClassHelper.getSimpleName(getClass()))
                .append('{')
                .append(getDescription())
                .append('}')
                .toString();
            }
        
       
        // ----- internal -------------------------------------------------
        
        /**
         * Release this CacheImpl, clearing its local state and releasing the
         * underlying NamedCache.
         */
        protected void release()
            {
            // All keys are locked so that no operation can repopulate local state while it is
            // being discarded. Clearing the class set lets serialization failures be reported
            // again, and the delegate is released through CacheFactory.
            final ConcurrentMap mapEntryInfo = getEntryInfoMap();
            mapEntryInfo.lock(ConcurrentMap.LOCK_ALL, -1L);
            try
                {
                LocalCache cacheLocal = getLocalCache();
                if (cacheLocal != null)
                    {
                    cacheLocal.clear();
                    }
                mapEntryInfo.clear();
                getLocalClassSet().clear();
                
                CacheFactory.releaseCache(getNamedCache());
                }
            finally
                {
                mapEntryInfo.unlock(ConcurrentMap.LOCK_ALL);
                }
            }
       
        /**
         * Internal method to place the specified key / value / ttl triplet into the cache.
         * Values that cannot be serialized into the delegate are cached locally instead.
         *
         * @param oKey      the key to place into the Cache
         * @param oValue    the value associated with the key
         * @param cMillis   the desired time-to-live for the Cache entry
         * @param info      the EntryInfo for the key, or null
         * @param fBlind    true if the previous value is not needed
         * @return the previous value associated with the key (always null if fBlind is true)
         */
        protected Object put(Object oKey, Object oValue, long cMillis, EntryInfo info, boolean fBlind)
            {
            // Callers must already hold this key's lock on the entry info map. The info argument
            // may be null, and the map is only read or changed under that lock.
            final NamedCache cache = getNamedCache();
            final Map mapEntryInfo = getEntryInfoMap();

            try
                {
                Object oValueOld;
                if (fBlind)
                    {
                    // put toward the delegate cache
                    PortalCacheProvider.putBlind(cache, oKey, oValue, cMillis);
                    oValueOld = null;
                    }
                else
                    {
                    // put toward the delegate cache
                    oValueOld = PortalCacheProvider.put(cache, oKey, oValue, cMillis);
                    }

                // if the entry was successfully stored in the delegate cache, remove the entry
                // info to ensure that the entry will be retrieved from the delegate
                if (info != null && info.isLocal())
                    {
                    info.setLocal(false);
                    compactEntryInfoMap(mapEntryInfo, oKey, info);
                    LocalCache cacheLocal = getLocalCache();
                    if (cacheLocal != null)
                        {
                        cacheLocal.remove(oKey);
                        }
                    }
                return oValueOld;
                }
            catch (RuntimeException re)
                {
                // only a wrapped NotSerializableException is handled; anything else is rethrown
                boolean fFatal = true;
                Throwable t = re;
                while (t instanceof WrapperException)
                    {
                    t = ((WrapperException) t).getOriginalException();
                    if (t instanceof NotSerializableException)
                        {
                        fFatal = false;
                        break;
                        }
                    }

                if (fFatal)
                    {
                    throw re;
                    }

                // get rid of the delegate value
                cache.remove(oKey);

                // log the error
                Set setClasses = getLocalClassSet();
                Class clz = oValue.getClass();
                // The class set is a plain HashSet shared by all keys, and callers hold only a
                // per-key lock, so access to it is serialized on the set itself. Each failing
                // value class is logged once until release() empties the set.
                synchronized (setClasses)
                    {
                    if (!setClasses.contains(clz))
                        {
                        // only log the first failure for each class
                        setClasses.add(clz);
                        StringBuffer sb = new StringBuffer()
                            .append("Failed to serialize a value of type \"")
                            .append(clz.getName())
                            .append("\" while placing it in ")
                            .append(this)
                            .append(" with key \"")
                            .append(oKey)
                            .append("\".");
                        sb.append("\nThe unserializable value toString(): \"")
                            .append(Base.indentString(oValue.toString(), "    ", false))
                            .append('"');
                        sb.append(".\nThe following exception occurred during its serialization: ")
                            .append(re)
                            .append('\n')
                            .append(Base.getStackTrace(re))
                            .append("\nThe unserializable value will be cached locally; ")
                            .append("however, the Cache should be reconfigured as a LocalCache.")
                            .append("\n(Future serialization exceptions for this class will not be reported.)");
                        CacheFactory.log(sb.toString(), CacheFactory.LOG_WARN);
                        }
                    }

                // retry into the local cache
                if (info == null)
                    {
                    info = instantiateEntryInfo(true);
                    mapEntryInfo.put(oKey, info);
                    }
                else
                    {
                    info.setLocal(true);
                    // The info is now local, so this compaction call never removes it. It only
                    // lets subclasses apply their own rule.
                    compactEntryInfoMap(mapEntryInfo, oKey, info);
                    }
                return ensureLocalCache().put(oKey, oValue, cMillis);
                }
            }
        
        /**
         * For use by the containing provider.
         *
         * @param oKey  the key to flush
         */
        protected void flush(Object oKey)
            {
            // Only the member that started the flush has already cleared the shared delegate. A
            // FlushAgent arriving on another member goes through this overload, which drops that
            // member's local copies and entry infos but touches the delegate only when its service
            // type is "LocalCache". In that case each member holds its own private delegate that
            // the originating member could not reach.
            flush(oKey, isLocalCache(getNamedCache()));
            }

        /**
         * For use by the containing provider.
         *
         * @param oKey            the key to flush, or null to flush all keys
         * @param fFlushDelegate  if false, do not flush the delegate NamedCache
         */
        protected void flush(Object oKey, boolean fFlushDelegate)
            {
            final ConcurrentMap mapEntryInfo = getEntryInfoMap();
            NamedCache cache = getNamedCache();
            if (oKey == null)
                {
                // lock the infomap, clear the cache and local cache
                mapEntryInfo.lock(ConcurrentMap.LOCK_ALL, -1L);
                try
                    {
                    LocalCache cacheLocal = getLocalCache();
                    if (cacheLocal != null)
                        {
                        cacheLocal.clear();
                        }

                    mapEntryInfo.clear();
                    
                    if (fFlushDelegate)
                        {
                        // flush the delegate Cache
                        cache.clear();
                        }
                    }
                finally
                    {
                    mapEntryInfo.unlock(ConcurrentMap.LOCK_ALL);
                    }
                }
            else
                {
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    LocalCache cacheLocal = getLocalCache();
                    if (cacheLocal != null)
                        {
                        cacheLocal.remove(oKey);
                        }

                    // remove information about the Cached object
                    mapEntryInfo.remove(oKey);

                    if (fFlushDelegate)
                        {
                        // flush the entry from the delegate Cache
                        cache.remove(oKey);
                        }
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            }

        /**
         * Overridden by subclasses in order to potentially remove an EntryInfo from the
         * given Map.  This removal may occur if the EntryInfo is the default present
         * in the Map.
         *
         * @param map    the Map
         * @param oKey  the key into the Map
         * @param info   the EntryInfo corresponding to the key
         * @return true iff the EntryInfo was removed from the specified Map
         */
        protected boolean compactEntryInfoMap(Map map, Object oKey, EntryInfo info)
            {
            // In this class an info carries only the local flag, so any info that is not local is
            // default and is removed.
            if (info != null && !info.isLocal())
                {
                map.remove(oKey);
                return true;
                }
            return false;
            }

        /**
         * Helper for {@link #toString()}.
         *
         * @return this CacheImpl's description text
         */
        protected String getDescription()
            {
            return new StringBuffer("Name=")
                    .append(getName())
                    .append(", NamedCache=")
                    .append(getNamedCache())
                    .toString();
            }

        /**
         * Instantiate an internal ConcurrentMap used for storing EntryInfos.  The default
         * value is a {@link SegmentedConcurrentMap}.
         *
         * @return a new, empty ConcurrentMap used to store information about cached entries
         */
        protected ConcurrentMap instantiateEntryInfoMap()
            {
            return new SegmentedConcurrentMap();
            }

        /**
         * Instantiate the local Cache used to store entries in this JVM whose values
         * could not be serialized into the delegate NamedCache.
         *
         * @return a new, empty local Cache
         */
        protected LocalCache instantiateLocalCache()
            {
            // At most 100 units, with each entry expiring after 3,600,000 ms, which is one hour.
            return new LocalCache(100, 3600000);
            }

        /**
         * Ensure the local Cache exists and return a reference to it.
         *
         * @return the local Cache (never null)
         */
        protected synchronized LocalCache ensureLocalCache()
            {
            // The local cache is created lazily on the first unserializable value. Until then
            // getLocalCache() returns null, and every reader checks for that.
            LocalCache cache = m_cacheLocal;
            if (cache == null)
                {
                cache = m_cacheLocal = instantiateLocalCache();
                }
            return cache;
            }

        /**
         * Create an EntryInfo with the supplied locality.
         *
         * @param fLocal  true to store the entry locally, false to store at
         *                the configured storage-tier
         *
         * @return a new EntryInfo
         */
        protected EntryInfo instantiateEntryInfo(boolean fLocal)
            {
            return new EntryInfo(fLocal);
            }

        
        // ----- inner class: EntryInfo -----------------------------------
        
        /**
         * EntryInfo is an object that stores information about a Cache entry.  Once created,
         * an EntryInfo is either present (i.e. not the default) if ANY information about a
         * cached object is present.  Otherwise the EntryInfo is removed from the entry info
         * map.  This batches up all information about a cached object into a single instance
         * and simplifies synchronization to a single map lock.
         */
        protected class EntryInfo
            {
            /**
             * Construct an EntryInfo with the given locality.
             *
             * @param fLocal   true iff a Cache entry is stored in the local cache
             */
            protected EntryInfo(boolean fLocal)
                {
                m_fLocal = fLocal;
                }


            // ----- Object methods ---------------------------------------

            /**
             * Return a human-readable description for this EntryInfo.  The format
             * and content of the description is subject to change.
             *
             * @return a human-readable description for the EntryInfo; never <code>null</code>
             */
            public String toString()
                {
                return new StringBuffer(ClassHelper.getSimpleName(getClass()))
                    .append('{')
                    .append(getDescription())
                    .append('}')
                    .toString();
                }

            
            // ----- internal ---------------------------------------------
            
            /**
             * Helper for {@link #toString()}.
             *
             * @return the description for this EntryInfo
             */
            protected String getDescription()
                {
                return new StringBuffer("Local=")
                        .append(isLocal())
                        .toString();
                }

            /**
             * Determine if the entry is stored locally.
             *
             * @return {@code true} iff the entry is stored locally
             */
            protected boolean isLocal()
                {
                return m_fLocal;
                }

            /**
             * Store the entry locally.
             *
             * @param fLocal  whether the entry is stored locally
             */
            protected void setLocal(boolean fLocal)
                {
                m_fLocal = fLocal;
                }

            /**
             * TRUE iff the entry is stored locally.
             */
            protected boolean m_fLocal;
            }
        
        
        // ----- accessors -------------------------------------------------
        
        /**
         * Return the PortalCacheProvider for this CacheImpl.
         *
         * @return the PortalCacheProvider
         */ 
        protected PortalCacheProvider getCacheProvider()
            {
            // The enclosing provider; FlushAgent uses it to compare scope identifiers.
            return PortalCacheProvider.this;
            }

        /**
         * Return the NamedCache used for storing cached entries.
         *
         * @return the delegate NamedCache
         */
        protected NamedCache getNamedCache()
            {
            return m_cache;
            }

        /**
         * Obtain the map from key to EntryInfo.
         *
         * @return the internal Map
         */
         protected ConcurrentMap getEntryInfoMap()
            {
            return m_mapEntryInfo;
            }

        /**
         * Return the Set of value classes that failed to serialize.
         *
         * @return the local Set of classes
         */
        protected Set getLocalClassSet()
            {
            return m_setLocalClass;
            }

        /**
         * Return the local Cache used to store entries temporarily stored in this JVM.
         *
         * @return the local Cache, possibly null
         */
        protected LocalCache getLocalCache()
            {
            return m_cacheLocal;
            }


        // ----- data members ----------------------------------------------
        
        /**
         * The name used as input to {@link PortalCacheProvider#getCache(String, CacheConfig)}.
         */
        protected final String m_sName;

        /**
         * Delegate Cache for actual entry storage.
         */
        protected final NamedCache m_cache;

        /**
         * An internal map from Object to {@link EntryInfo}.  The default
         * value is a {@link SegmentedConcurrentMap}.
         */
        protected final ConcurrentMap m_mapEntryInfo;

        /**
         * The value classes that failed to serialize (already reported).
         */
        protected final Set m_setLocalClass = new HashSet();

        /**
         * The local cache of entries.
         */
        protected LocalCache m_cacheLocal;

        /**
         * Flag indicating whether this Cache is enabled.
         */
        protected volatile boolean m_fEnabled;
        }

    /**
     * A subclass of {@link CacheImpl} that adds support for {@link CacheReloader}s.
     */
    protected class ReloadableCacheImpl
            extends CacheImpl
        {
        // ----- constructor --------------------------------------------
        
        /**
         * Instantiate a ReloadableCacheImpl.
         *
         * @param sName  the unqualified name of this ReloadableCacheImpl
         * @param cache  the {@link NamedCache} to delegate to (the qualified Cache)
         */
        protected ReloadableCacheImpl(String sName, NamedCache cache)
            {
            super(sName, cache);
            }
        
        
        // ----- CacheProvider.Cache methods ------------------------------

        /**
         * {@inheritDoc}.
         */
        public CacheReloader getReloader(Object oKey)
            {
            if (isEnabled() && oKey != null)
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    // This cast holds because this class overrides instantiateEntryInfo and only
                    // ever stores ReloadableEntryInfo instances in the map.
                    ReloadableEntryInfo info = (ReloadableEntryInfo) mapEntryInfo.get(oKey);
                    return info == null ? null : info.getCacheReloader();
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            return null;
            }

        /**
         * {@inheritDoc}.
         */
        public void setReloader(Object oKey, CacheReloader reloader)
            {
            if (isEnabled() && oKey != null)
                {
                // A reloader can be attached only to a key already present locally or in the
                // delegate. The check runs before the key lock is taken.
                if (!containsKey(oKey))
                    {
                    throw new IllegalArgumentException("Key not in cache: " + oKey);
                    }
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    ReloadableEntryInfo info = (ReloadableEntryInfo) mapEntryInfo.get(oKey);
                    if (info == null)
                        {
                        // add a default EntryInfo to store the CacheReloader
                        if (reloader != null)
                            {
                            // Not local and an expiry of 0; the next put() replaces the expiry.
                            info = instantiateReloadableEntryInfo(false, reloader, 0L);
                            mapEntryInfo.put(oKey, info);
                            }
                        }
                    else
                        {
                        info.setCacheReloader(reloader);
                        compactEntryInfoMap(mapEntryInfo, oKey, info);
                        }
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            }
        
        /**
         * {@inheritDoc}.
         */
        public CacheReloader unsetReloader(Object oKey)
            {
            if (isEnabled() && oKey != null)
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    ReloadableEntryInfo info = (ReloadableEntryInfo) mapEntryInfo.get(oKey);
                    if (info == null)
                        {
                        return null;
                        }
                    else
                        {
                        CacheReloader reloader = info.getCacheReloader();
                        info.setCacheReloader(null);
                        compactEntryInfoMap(mapEntryInfo, oKey, info);
                        return reloader;
                        }
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            return null;
            }

        /**
         * {@inheritDoc}.
         */
        public Object put(Object oKey, Object oValue, long cMillis, CacheReloader reloader)
            {
            if (isEnabled() && oKey != null)
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    ReloadableEntryInfo info = (ReloadableEntryInfo) mapEntryInfo.get(oKey);
                    if (info == null)
                        {
                        // An info is created only when it would hold something non-default. A put
                        // with no reloader and an expiry of 0 leaves the map untouched.
                        if (reloader != null || cMillis != 0L)
                            {
                            info = instantiateReloadableEntryInfo(false, reloader, cMillis);
                            mapEntryInfo.put(oKey, info);
                            }
                        }
                    else
                        {
                        // An existing info always takes the new reloader and expiry, even null and
                        // 0, and is compacted if that leaves it holding only defaults.
                        info.setCacheReloader(reloader);
                        info.setExpiryDelay(cMillis);
                        compactEntryInfoMap(mapEntryInfo, oKey, info);
                        }
                    return put(oKey, oValue, cMillis, info, false);
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            return null;
            }
        
        /**
         * {@inheritDoc}.
         */
        public void reload(Object oKey)
            {
            if (isEnabled() && oKey != null)
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                final NamedCache cache = getNamedCache();
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    ReloadableEntryInfo info = (ReloadableEntryInfo) mapEntryInfo.get(oKey);
                    LocalCache cacheLocal = getLocalCache();
                    Object oValueOld;
                    // The old value is read from wherever the key currently lives. It comes from
                    // the delegate unless the key is marked local and the local cache exists.
                    if (info == null || cacheLocal == null || !info.isLocal())
                        {
                        oValueOld = cache.get(oKey);
                        }
                    else
                        {
                        oValueOld = cacheLocal.get(oKey);
                        }
                    reload(oKey, oValueOld, info);
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            }

        /**
         * {@inheritDoc}.
         * <p/>
         * In this implementation, this is equivalent to <tt>put(Object, Object, long, CacheReloader)</tt>
         * with a null CacheReloader.
         */
        public Object put(Object oKey, Object oValue, long cMillis)
            {
            // A plain put passes a null reloader. An existing reloader for the key is therefore
            // replaced: after put(k, v, 0, r) followed by put(k, v), the reloader is gone and the
            // info is dropped unless the entry is local.
            return put(oKey, oValue, cMillis, null);
            }

        /**
         * {@inheritDoc}.
         */
        public Object get(Object oKey)
            {
            if (isEnabled() && oKey != null)
                {
                final ConcurrentMap mapEntryInfo = getEntryInfoMap();
                final NamedCache cache = getNamedCache();
                mapEntryInfo.lock(oKey, -1L);
                try
                    {
                    ReloadableEntryInfo info = (ReloadableEntryInfo) mapEntryInfo.get(oKey);
                    Object oValue;
                    if (info != null && info.isLocal())
                        {
                        oValue = ensureLocalCache().get(oKey);
                        if (oValue != null)
                            {
                            return oValue;
                            }

                        info.setLocal(false);
                        compactEntryInfoMap(mapEntryInfo, oKey, info);
                        }

                    oValue = cache.get(oKey);
                    if (oValue != null)
                        {
                        return oValue;
                        }

                    // A reloader is consulted only after both the local cache and the delegate
                    // return null for the key.
                    CacheReloader reloader = info == null ? null : info.getCacheReloader();
                    if (reloader != null)
                        {
                        // no value is in the cache, so we may want to use a CacheReloader
                        // lock the delegate key, and make sure somebody didn't beat us there
                        cache.lock(oKey, -1L);
                        try
                            {
                            oValue = cache.get(oKey);
                            if (oValue == null)
                                {
                                oValue = reload(oKey, null, info);
                                }
                            }
                        finally
                            {
                            cache.unlock(oKey);
                            }
                        return oValue;
                        }
                    return null;
                    }
                finally
                    {
                    mapEntryInfo.unlock(oKey);
                    }
                }
            return null;
            }

        protected Object reload(Object oKey, Object oValueOld, ReloadableEntryInfo info)
            {
            CacheReloader reloader = info == null ? null : info.getCacheReloader();
            if (reloader == null)
                {
                return null;
                }
            // Null is passed as the old value when reload() is called from get(), and the
            // currently stored value when it is called from reload(Object). The info is non-null
            // here because a reloader was found on it.
            Object oValueNew = reloader.reload(getName(), oKey, oValueOld);
            long cMillis = info.getExpiryDelay();
            // A reloader that returns null for an existing value removes the entry. When there was
            // no old value either, nothing is stored and nothing is removed.
            if (oValueNew == null)
                {
                if (oValueOld != null)
                    {
                    remove(oKey);
                    }
                }
            else
                {
                // store the value back into the underlying cache
                put(oKey, oValueNew, cMillis, info, true);
                }
            return oValueNew;
            }

        // ----- CacheImpl methods -------------------------------------------------
        
        /**
         * Remove the EntryInfo from the supplied map if it holds only default
         * information, namely:
         * <ul>
         * <li>The EntryInfo has an ExpiryDelay of 0</li>
         * <li>The EntryInfo has a value of null for its CacheReloader</li>
         * <li>The EntryInfo is not stored locally</li>
         * </ul>
         */
        protected boolean compactEntryInfoMap(Map map, Object oKey, EntryInfo info)
            {
            ReloadableEntryInfo infoReloadable = (ReloadableEntryInfo) info;
            // Default means no reloader, an expiry of 0 and not local. Only such infos are
            // removed, so the map holds an entry only for keys that need one.
            if (infoReloadable != null &&
                    infoReloadable.getCacheReloader() == null &&
                    infoReloadable.getExpiryDelay() == 0L &&
                    !infoReloadable.isLocal())
                {
                map.remove(oKey);
                return true;
                }
            return false;
            }
        
        /**
         * Create an EntryInfo having a default expiry of 0 with the supplied
         * default locality.
         * Subclasses can override this method to instantiate EntryInfo subclasses.
         *
         * @param fLocal  true to store the entry locally, false to store at
         *                the configured storage-tier
         *
         * @return a new EntryInfo
         */
        protected CacheImpl.EntryInfo instantiateEntryInfo(boolean fLocal)
            {
            return new ReloadableEntryInfo(fLocal);
            }
        
        /**
         * Create an EntryInfo with the given locality, expiry delay
         * and CacheReloader.
         * 
         * @param fLocal  true to store the entry locally, false to store at
         *                the configured storage-tier
         * @param reloader  the CacheReloader to use
         * @param cMillis   the desired time-to-live for the Cache entry
         * 
         * @return a new EntryInfo
         */
        protected ReloadableEntryInfo instantiateReloadableEntryInfo(boolean fLocal, CacheReloader reloader, long cMillis)
            {
            return new ReloadableEntryInfo(fLocal, reloader, cMillis);
            }
        
        
        // ----- inner class: ReloadableEntryInfo -----------------------------------
        
        /**
         * An EntryInfo that stores a CacheReloader and an expiry delay.
         */
        protected class ReloadableEntryInfo
                extends CacheImpl.EntryInfo
            {
            /**
             * Constructor with the following default info:
             * - expiry of 0
             * - no CacheReloader
             * - fLocal property as specified
             *
             * @param fLocal   true iff a Cache entry is stored in the local cache
             */
            protected ReloadableEntryInfo(boolean fLocal)
                {
                super(fLocal);
                }
            
            /**
             * Constructor with the specified locality, CacheReloader and expiry delay.
             * 
             * @param fLocal   true iff a Cache entry is stored in the local cache
             * @param reloader  the CacheReloader to use
             * @param cMillis   the desired time-to-live for the Cache entry
             */
            protected ReloadableEntryInfo(boolean fLocal, CacheReloader reloader, long cMillis)
                {
                super(fLocal);
                m_reloader    = reloader;
                m_cExpiryDelay = cMillis;
                }
            
            /**
             * @return the CacheReloader
             */
            protected CacheReloader getCacheReloader()
                {
                return m_reloader;
                }
            
            /**
             * Set the CacheReloader
             * 
             * @param reloader the CacheReloader
             */
            protected void setCacheReloader(CacheReloader reloader)
                {
                m_reloader = reloader;
                }
            
            /**
             * @return the expiry delay
             */
            protected long getExpiryDelay()
                {
                return m_cExpiryDelay;
                }
            
            /**
             * Set the expiry delay
             * 
             * @param cMillis the expiry delay
             */
            protected void setExpiryDelay(long cMillis)
                {
                m_cExpiryDelay = cMillis;
                }            

            /**
             * The CacheReloader used by the ReloadableCacheImpl to return a more
             * up-to-date version of a given entry.
             */
            protected CacheReloader m_reloader;

            /**
             * The expiry delay provided at the last put() invocation.
             */
            protected long m_cExpiryDelay;
            }
        }
    
    
    // ----- agent: flush ---------------------------------------------------

    /**
     * Instantiate a FlushAgent for the given Cache name and key.
     *
     * @param sName  the Cache name (unqualified)
     * @param oKey   the key to flush, or <code>null</code>
     *
     * @return a new FlushAgent
     */
    protected FlushAgent instantiateFlushAgent(String sName, Object oKey)
        {
        // The scope identifier travels with the agent so that a member whose provider has a
        // different scope ignores the flush even if it has a Cache of the same name.
        return new FlushAgent(sName, oKey, getScopeIdentifier());
        }


    // ----- inner class: FlushAgent ----------------------------------------

    /**
     * A lightweight object which encapsulates a key whose Cache mapping is
     * to be flushed.
     */
    public static class FlushAgent
            extends AbstractInvocable
            implements ExternalizableLite
        {
        // ----- constructors -----------------------------------------------

        /**
         * Public no-arg constructor.  Intended for ExternalizableLite deserialization.
         */
        public FlushAgent()
            {
            }        

        /**
         * Construct a FlushAgent for the given cache name (non-<code>null</code>) and
         * key (perhaps <code>null</code>) and scope identifier.
         *
         * @param sName   the Cache name (unqualified)
         * @param oKey   the key to flush, or <code>null</code>
         * @param sScopeId  the ScopeId that the target CacheImpl must have to have a flush performed
         */
        protected FlushAgent(String sName, Object oKey, String sScopeId)
            {
            // The name and scope identifier must be non-null because run() dereferences the scope
            // identifier and writeExternal writes both.
            azzert(sName != null);
            azzert(sScopeId != null);

            m_sName    = sName;
            m_oKey    = oKey;
            m_sScopeId = sScopeId;
            }


        // ----- AbstractInvocable methods ------------------------------------

        public void init(InvocationService service)
            {
            // this invocable does not interact with the service
            }

        public void run()
            {
            boolean fResult = false;
            
            Cache               cache    = getCache(getCacheName());
            if (cache instanceof CacheImpl)
                {
                CacheImpl  cacheImpl = (CacheImpl) cache;
                PortalCacheProvider        provider     = cacheImpl.getCacheProvider();
                // The Cache is looked up by its unqualified name on the receiving member, and it
                // is flushed only if it is a CacheImpl whose provider has the same scope.
                if (m_sScopeId.equals(provider.getScopeIdentifier()))
                    {
                    cacheImpl.flush(getKey());
                    fResult = true;
                    }
                }

            // The result is TRUE only when a matching Cache was flushed on this member.
            setResult(fResult ? Boolean.TRUE : Boolean.FALSE);
            }


        // ----- ExternalizableLite interface -------------------------------

        /**
         * {@inheritDoc}
         */
        public void readExternal(DataInput in)
                throws IOException
            {
            // The fields must be read in the same order writeExternal writes them: name, key,
            // scope identifier.
            m_sName    = ExternalizableHelper.readSafeUTF(in);
            m_oKey     = ExternalizableHelper.readObject(in);
            m_sScopeId = ExternalizableHelper.readSafeUTF(in);
            }

        /**
         * {@inheritDoc}
         */
        public void writeExternal(DataOutput out)
                throws IOException
            {
            // The key may be null, which means flush all keys.
            ExternalizableHelper.writeSafeUTF(out, m_sName);
            ExternalizableHelper.writeObject(out, m_oKey);
            ExternalizableHelper.writeSafeUTF(out, m_sScopeId);
            }


        // ----- Object methods ---------------------------------------------

        /**
         * {@inheritDoc}
         */
        public String toString()
            {
            return new StringBuffer(ClassHelper.getSimpleName(getClass()))
                .append('{')
                .append(getDescription())
                .append('}')
                .toString();
            }
        
        
        // ----- helper methods ---------------------------------------------
        
        /**
         * Return a human-readable description for this FlushAgent.  The format
         * and content of the description is subject to change.
         *
         * @return a human-readable description for the Invoke; never <code>null</code>
         */
        protected String getDescription()
            {
            return new StringBuffer("CacheName=")
                    .append(getCacheName())
                    .append(", Key=")
                    .append(getKey())
                    .append(", ScopeId=")
                    .append(getScopeIdentifier())
                    .toString();
            }

        /**
         * @return the cache name
         */
        protected String getCacheName()
            {
            return m_sName;
            }

        /**
         * @return the key to flush (or <code>null</code>)
         */
        protected Object getKey()
            {
            return m_oKey;
            }
        
        protected Object getScopeIdentifier()
            {
            return m_sScopeId;
            }


        // ----- data members -----------------------------------------------

        /**
         * The Cache name (unqualified).
         */
        protected String m_sName;

        /**
         * The key to flush, or <code>null</code> to flush all keys.
         */
        protected Object m_oKey;
        
        /**
         * The scope identifier that the receiving provider must match before it flushes.
         */
        protected String m_sScopeId;
        }
    
    
    // ----- property accessors ---------------------------------------------

     protected boolean isClusterOwned()
        {
        return m_fClusterOwned;
        }

     protected boolean isEntrySetRealized()
        {
        return m_fEntrySetRealized;
        }

     protected boolean isReloadableCacheSupported()
        {
        return m_fReloadableCacheSupported;
        }

     protected String getScopeSeparator()
        {
        return m_sScopeSeparator;
        }

     protected String getInvocationServiceName()
        {
        return m_sInvocationServiceName;
        }
     
    
    // ----- data members ---------------------------------------------------

    /**
     * The factory for this configurable cache provider.
     */    
    protected ConfigurableCacheFactory m_factory;
    
    /**
     * The configuration for this provider.
     */
    protected XmlElement m_xmlConfig;
    
    /**
     * A flag indicating that the CacheProvider is the owner of the cluster,
     * not just a client within an externally owned cluster (false).
     */
    protected boolean m_fClusterOwned;
    
    /**
     * Behavior flag for the Collection returned by the <tt>entrySet()</tt> method:
     * 'true' returns a copied set of values, 'false' returns a read-only view.
     */
    protected boolean m_fEntrySetRealized;

    /**
     * Flag used to indicate that Cache implementations are able to perform Cache key
     * reloading at the Provider level (true), or not (false).
     */
    protected boolean m_fReloadableCacheSupported;

    /**
     * String separating the unqualified local Cache name from the scope identifier.
     */
    protected String m_sScopeSeparator;
    
    /**
     * The name of the InvocationService for this PortalCacheProvider.
     */
    protected String m_sInvocationServiceName;
    
    /**
     * The InvocationService that is used to notify other nodes to flush.
     */
    protected InvocationService m_serviceInvocation;

    
    // ----- constants --------------------------------------------------------
    
    /**
     * Configuration path for the provider.
     */
    public final static String PATH_PROVIDER_CONFIG = "config/portal-provider-config.xml";

    /**
     * Configuration path for the cache factory.
     */
    public final static String PATH_CACHE_CONFIG = "config/portal-cache-config.xml";

    /**
     * Default name of the InvocationService.
     */
    public final static String INVOCATION_SERVICE_NAME = "PortalInvocationService";
    }
