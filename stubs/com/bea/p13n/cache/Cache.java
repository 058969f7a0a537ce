// Stand-in for WebLogic Portal's com.bea.p13n.cache.Cache (WebLogic Portal
// cannot be had): the cache a Portal cache provider hands to the portal, with
// the methods the project's provider implements.
package com.bea.p13n.cache;

import java.util.Set;

/**
* A named Portal cache whose entries may expire and may be reloaded.
*/
public interface Cache
    {
    /**
    * Return the reloader of a key.
    *
    * @param oKey  the key
    *
    * @return the CacheReloader, or null
    */
    public CacheReloader getReloader(Object oKey);

    /**
    * Set the reloader of a key that is in the cache.
    *
    * @param oKey      the key
    * @param reloader  the CacheReloader
    */
    public void setReloader(Object oKey, CacheReloader reloader);

    /**
    * Remove the reloader of a key.
    *
    * @param oKey  the key
    *
    * @return the removed CacheReloader, or null
    */
    public CacheReloader unsetReloader(Object oKey);

    /**
    * Store an entry with its reloader.
    *
    * @param oKey      the key
    * @param oValue    the value
    * @param reloader  the CacheReloader, or null
    *
    * @return the previous value, or null
    */
    public Object put(Object oKey, Object oValue, CacheReloader reloader);

    /**
    * Store an entry with a time-to-live and a reloader.
    *
    * @param oKey      the key
    * @param oValue    the value
    * @param cMillis   the time-to-live in ms (0: the default)
    * @param reloader  the CacheReloader, or null
    *
    * @return the previous value, or null
    */
    public Object put(Object oKey, Object oValue, long cMillis, CacheReloader reloader);

    /**
    * Replace the value of a key by what its reloader returns.
    *
    * @param oKey  the key
    */
    public void reload(Object oKey);

    /**
    * Store an entry.
    *
    * @param oKey    the key
    * @param oValue  the value
    *
    * @return the previous value, or null
    */
    public Object put(Object oKey, Object oValue);

    /**
    * Store an entry with a time-to-live.
    *
    * @param oKey     the key
    * @param oValue   the value
    * @param cMillis  the time-to-live in ms (0: the default)
    *
    * @return the previous value, or null
    */
    public Object put(Object oKey, Object oValue, long cMillis);

    /**
    * Return the value of a key.
    *
    * @param oKey  the key
    *
    * @return the value, or null
    */
    public Object get(Object oKey);

    /**
    * Remove every entry.
    */
    public void clear();

    /**
    * Remove an entry.
    *
    * @param oKey  the key
    *
    * @return the removed value, or null
    */
    public Object remove(Object oKey);

    /**
    * Return the number of entries.
    *
    * @return the size
    */
    public int size();

    /**
    * Return the keys.
    *
    * @return the key set
    */
    public Set keySet();

    /**
    * Return the entries.
    *
    * @return the entry set
    */
    public Set entrySet();

    /**
    * Determine whether a key is in the cache.
    *
    * @param oKey  the key
    *
    * @return true if the key has an entry
    */
    public boolean containsKey(Object oKey);

    /**
    * Return the default time-to-live.
    *
    * @return the time-to-live in ms
    */
    public long getTtl();

    /**
    * Set the default time-to-live.
    *
    * @param cMillis  the time-to-live in ms
    */
    public void setTtl(long cMillis);

    /**
    * Return the most entries kept.
    *
    * @return the limit
    */
    public int getMaxEntries();

    /**
    * Set the most entries kept.
    *
    * @param cEntries  the limit
    */
    public void setMaxEntries(int cEntries);

    /**
    * Return the name of the cache.
    *
    * @return the name
    */
    public String getName();

    /**
    * Determine whether the cache is enabled.
    *
    * @return true if enabled
    */
    public boolean isEnabled();

    /**
    * Enable or disable the cache.
    *
    * @param fEnabled  true to enable
    */
    public void setEnabled(boolean fEnabled);

    /**
    * Reset the statistics.
    */
    public void resetStats();

    /**
    * Return the number of hits.
    *
    * @return the hit count
    */
    public long getHitCount();

    /**
    * Return the number of misses.
    *
    * @return the miss count
    */
    public long getMissCount();

    /**
    * Return the share of hits.
    *
    * @return the hit rate
    */
    public int getHitRate();
    }
