package com.tangosol.coherence.weblogic;

import com.bea.p13n.cache.Cache;
import com.bea.p13n.cache.CacheConfig;
import com.bea.p13n.cache.CacheReloader;

import com.tangosol.coherence.weblogic.PortalCacheProvider.CacheImpl;
import com.tangosol.coherence.weblogic.PortalCacheProvider.FlushAgent;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.SimpleDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
* Tests of the PortalCacheProvider's caches. The provider's own factory lies
* behind the licence check, which always refuses; so the tests build the
* delegate NamedCaches from the stand-in factory with the provider's cache
* configuration and the provider's caches on them.
*/
public class PortalCacheProviderTest
    {
    // ----- tests ----------------------------------------------------------

    /**
    * The licence check refuses: init ends in the provider's report of it.
    */
    @Test
    public void testRefused()
        {
        // No factory of the provider can start: init must throw, and fail() runs only if it
        // returns.
        PortalCacheProvider provider = new PortalCacheProvider();
        provider.setScopeIdentifier("refused");
        try
            {
            provider.init();
            fail();
            }
        catch (RuntimeException e)
            {
            // The message carries the provider's prefix.
            assertTrue(e.getMessage(), e.getMessage().startsWith("PortalCacheProvider: "));
            }
        }

    /**
    * put, get, remove, size, containsKey, keySet and clear reach the delegate.
    */
    @Test
    public void testMapMethods()
        {
        CacheImpl cache = newCache("map", null);
        // put returns the previous value: null first, then "1".
        assertNull(cache.put("a", "1"));
        assertEquals("1", cache.put("a", "2"));
        cache.put("b", "3");
        assertEquals("2", cache.get("a"));
        // The value is in the delegate NamedCache itself.
        assertEquals("2", cache.getNamedCache().get("a"));
        assertEquals(2, cache.size());
        assertTrue(cache.containsKey("b"));
        // Compared as HashSets since keySet order is not fixed.
        assertEquals(new HashSet(Arrays.asList(new String[] {"a", "b"})), new HashSet(cache.keySet()));
        assertEquals("3", cache.remove("b"));
        assertFalse(cache.containsKey("b"));
        cache.clear();
        assertEquals(0, cache.size());
        assertNull(cache.get("a"));
        }

    /**
    * entrySet holds the values: a copy when realized, else a read-only view.
    */
    @Test
    public void testEntrySet()
        {
        // With "entry-set-realized", entrySet is a copy of the values, so the later put of "b" is
        // not seen: {"1"}.
        CacheImpl cache = newCache("realized", "entry-set-realized");
        cache.put("a", "1");
        Set set = cache.entrySet();
        cache.put("b", "2");
        assertEquals(Collections.singleton("1"), set);

        // Without the option, entrySet is a live view that sees "b", and clear on it throws
        // UnsupportedOperationException.
        cache = newCache("view", null);
        cache.put("a", "1");
        set = cache.entrySet();
        cache.put("b", "2");
        assertEquals(new HashSet(Arrays.asList(new String[] {"1", "2"})), new HashSet(set));
        try
            {
            set.clear();
            fail();
            }
        catch (UnsupportedOperationException e)
            {
            }
        }

    /**
    * A value that cannot be serialized is kept in the local cache.
    */
    @Test
    public void testUnserializable()
        {
        CacheImpl cache = newCache("local", null);
        Object    o     = new Object();
        // A plain Object cannot be serialized: it stays local, out of the NamedCache, yet
        // containsKey and size count it.
        cache.put("k", o);
        assertSame(o, cache.get("k"));
        assertFalse(cache.getNamedCache().containsKey("k"));
        assertTrue(cache.containsKey("k"));
        assertEquals(1, cache.size());

        // A serializable value for the same key goes to the NamedCache and replaces the local one;
        // size stays 1.
        cache.put("k", "v");
        assertEquals("v", cache.getNamedCache().get("k"));
        assertEquals("v", cache.get("k"));
        assertEquals(1, cache.size());
        }

    /**
    * An entry put with a time-to-live expires.
    */
    @Test
    public void testTtl()
            throws InterruptedException
        {
        CacheImpl cache = newCache("ttl", null);
        // Time-to-live of 50 ms; the 100 ms sleep leaves margin for expiry.
        cache.put("k", "v", 50L);
        assertEquals("v", cache.get("k"));
        Thread.sleep(100L);
        assertNull(cache.get("k"));
        }

    /**
    * A ReloadableCacheImpl keeps a CacheReloader per key, reloads with it and
    * answers a miss with it.
    */
    @Test
    public void testReloader()
        {
        // "reloadable-cache-supported" makes newCache return a ReloadableCacheImpl.
        CacheImpl cache = newCache("reload", "reloadable-cache-supported");
        CacheReloader reloader = new CacheReloader()
            {
            public Object reload(String sCacheName, Object oKey, Object oValueOld)
                {
                // The result shows what the reload was called with: name "reload", key "k", old
                // value "v" gives "reload/k/v".
                return sCacheName + '/' + oKey + '/' + oValueOld;
                }
            };
        cache.put("k", "v");
        cache.setReloader("k", reloader);
        cache.reload("k");
        assertEquals("reload/k/v", cache.get("k"));

        // A miss in the NamedCache is answered by the reloader with old value null, and the result
        // is written back to the NamedCache.
        cache.getNamedCache().remove("k");
        assertEquals("reload/k/null", cache.get("k"));
        assertEquals("reload/k/null", cache.getNamedCache().get("k"));

        // Without the reloader, a miss stays null.
        cache.unsetReloader("k");
        cache.getNamedCache().remove("k");
        assertNull(cache.get("k"));
        }

    /**
    * The provider's local flush of a key and of the whole cache.
    */
    @Test
    public void testFlush()
        {
        CacheImpl cache = newCache("flush", null);
        cache.put("a", "1");
        cache.put("b", new Object());
        cache.put("c", "3");
        // A key flushes that entry; a null key flushes all, the local-only "b" included.
        cache.flush("a", true);
        assertFalse(cache.containsKey("a"));
        assertEquals(2, cache.size());
        cache.flush(null, true);
        assertEquals(0, cache.size());
        assertNull(cache.get("b"));
        }

    /**
    * A FlushAgent flushes the local state of the cache of its name only if
    * the scope matches.
    */
    @Test
    public void testFlushAgent()
        {
        final CacheImpl cache = newCache("agent", null);
        // The portal's factory is given a provider whose getCache returns this cache, so the agent
        // finds it by name.
        com.bea.p13n.cache.CacheFactory.setCacheProvider(new PortalCacheProvider()
            {
            public Cache getCache(String sName, CacheConfig config)
                {
                return cache;
                }
            });
        // the portal has asked its registry for the cache
        com.bea.p13n.cache.CacheFactory.getCache("agent");
        // "k" is local-only, so a flush shows in get; "s" lives in the NamedCache.
        Object o = new Object();
        cache.put("k", o);
        cache.put("s", "v");

        // Scope "other" does not match "agent": nothing is flushed and the result is FALSE.
        FlushAgent agent = new FlushAgent("agent", "k", "other");
        agent.run();
        assertEquals(Boolean.FALSE, agent.getResult());
        assertSame(o, cache.get("k"));

        // A null key flushes the local state: "k" goes, while "s" is still read from the
        // NamedCache.
        agent = cache.getCacheProvider().instantiateFlushAgent("agent", null);
        agent.run();
        assertEquals(Boolean.TRUE, agent.getResult());
        assertNull(cache.get("k"));
        assertEquals("v", cache.get("s"));
        }

    /**
    * A disabled cache holds nothing.
    */
    @Test
    public void testDisable()
        {
        CacheImpl cache = newCache("disable", null);
        cache.put("s", "v");
        // Disabled: get answers null, size -1 rather than 0, and keySet is empty though "s" was
        // put.
        cache.setEnabled(false);
        assertNull(cache.get("s"));
        assertEquals(-1, cache.size());
        assertTrue(cache.keySet().isEmpty());
        }

    /**
    * The rules and error paths.
    */
    @Test
    public void testRules()
        {
        CacheImpl cache = newCache("rules", null);
        try
            {
            // newCache has already set the config; a second setConfig throws
            // IllegalStateException.
            cache.getCacheProvider().setConfig(new SimpleDocument("portal-provider-config"));
            fail();
            }
        catch (IllegalStateException e)
            {
            }
        try
            {
            // An empty cache name is refused.
            cache.getCacheProvider().getCache("", null);
            fail();
            }
        catch (IllegalArgumentException e)
            {
            }
        try
            {
            // A name holding ':' cannot be qualified.
            cache.getCacheProvider().getQualifiedCacheName("a:b");
            fail();
            }
        catch (IllegalArgumentException e)
            {
            }
        try
            {
            // put with a null third argument is unsupported.
            cache.put("k", "v", null);
            fail();
            }
        catch (UnsupportedOperationException e)
            {
            }
        // A null key does not throw, and nothing is stored under it.
        cache.put(null, "v");
        assertFalse(cache.containsKey(null));

        // Same name with the reloadable option; newCache clears the NamedCache first.
        cache = newCache("rules", "reloadable-cache-supported");
        try
            {
            // setReloader for a key the cache does not hold throws IllegalArgumentException.
            cache.setReloader("absent", null);
            fail();
            }
        catch (IllegalArgumentException e)
            {
            }
        }


    // ----- helpers --------------------------------------------------------

    /**
    * Configure a new provider whose scope is the cache name and build its
    * cache of the name on a NamedCache of the provider's cache configuration.
    *
    * @param sName  the (unqualified) cache name
    * @param sFlag  the provider option to set to true, or null
    *
    * @return the CacheImpl or ReloadableCacheImpl
    */
    protected static CacheImpl newCache(String sName, String sFlag)
        {
        // A new provider per call, so each cache gets its own scope and config, and setConfig runs
        // only once per provider.
        PortalCacheProvider provider = new PortalCacheProvider();
        SimpleDocument      xml      = new SimpleDocument("portal-provider-config");
        if (sFlag != null)
            {
            xml.addElement(sFlag).setString("true");
            }
        provider.setScopeIdentifier(sName);
        provider.setConfig(xml);

        ClassLoader loader = PortalCacheProviderTest.class.getClassLoader();
        // The NamedCache comes from the provider's cache configuration under its qualified name,
        // so no provider.init is needed.
        NamedCache  cache  = CacheFactory.getCacheFactoryBuilder()
            .getConfigurableCacheFactory(PortalCacheProvider.PATH_CACHE_CONFIG, loader)
            .ensureCache(provider.getQualifiedCacheName(sName), loader);
        // Named caches outlive a test ("rules" is built twice), so each starts empty.
        cache.clear();
        return provider.instantiateCacheImpl(sName, cache);
        }
    }
