// Stand-in for the outside cache library's
// com.tangosol.net.cache.WrapperNamedCache (that library cannot be had):
// makes any Map a NamedCache holding its objects by reference; its locks are
// those of the wrapped ConcurrentMap.
package com.tangosol.net.cache;

import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ConcurrentMap;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
* WrapperNamedCache is a NamedCache view of a Map. Locking needs the map to
* be a ConcurrentMap; expiry needs it to be a CacheMap.
*/
public class WrapperNamedCache
        extends AbstractMap
        implements NamedCache
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a NamedCache over a map.
    *
    * @param map    the map
    * @param sName  the cache name
    */
    public WrapperNamedCache(Map map, String sName)
        {
        m_map   = map;
        m_sName = sName;
        }


    // ----- Map interface --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object get(Object oKey)
        {
        return m_map.get(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(Object oKey)
        {
        return m_map.containsKey(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public Object put(Object oKey, Object oValue)
        {
        return m_map.put(oKey, oValue);
        }

    /**
    * {@inheritDoc}
    */
    public void putAll(Map map)
        {
        m_map.putAll(map);
        }

    /**
    * {@inheritDoc}
    */
    public Object remove(Object oKey)
        {
        return m_map.remove(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public boolean isEmpty()
        {
        return m_map.isEmpty();
        }

    /**
    * {@inheritDoc}
    */
    public Set keySet()
        {
        return m_map.keySet();
        }

    /**
    * {@inheritDoc}
    */
    public Set entrySet()
        {
        return m_map.entrySet();
        }


    // ----- CacheMap interface ---------------------------------------------

    /**
    * Store the entry with an expiry delay if the map is a CacheMap.
    *
    * @param oKey     the key
    * @param oValue   the value
    * @param cMillis  the expiry delay
    *
    * @return the previous value
    *
    * @throws UnsupportedOperationException if the map is not a CacheMap
    */
    public Object put(Object oKey, Object oValue, long cMillis)
        {
        if (m_map instanceof CacheMap)
            {
            return ((CacheMap) m_map).put(oKey, oValue, cMillis);
            }
        throw new UnsupportedOperationException("expiry needs a CacheMap");
        }


    // ----- ConcurrentMap interface ----------------------------------------

    /**
    * {@inheritDoc}
    */
    public boolean lock(Object oKey)
        {
        return ((ConcurrentMap) m_map).lock(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public boolean lock(Object oKey, long cWait)
        {
        return ((ConcurrentMap) m_map).lock(oKey, cWait);
        }

    /**
    * {@inheritDoc}
    */
    public boolean unlock(Object oKey)
        {
        return ((ConcurrentMap) m_map).unlock(oKey);
        }


    // ----- InvocableMap interface -----------------------------------------

    /**
    * Not supported: agents work on serialized entries.
    *
    * @param oKey   the key
    * @param agent  the processor
    *
    * @return never
    */
    public Object invoke(Object oKey, InvocableMap.EntryProcessor agent)
        {
        throw new UnsupportedOperationException();
        }

    /**
    * Not supported: agents work on serialized entries.
    *
    * @param collKeys  the keys
    * @param agent     the aggregator
    *
    * @return never
    */
    public Object aggregate(Collection collKeys, InvocableMap.EntryAggregator agent)
        {
        throw new UnsupportedOperationException();
        }


    // ----- NamedCache interface -------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getCacheName()
        {
        return m_sName;
        }

    /**
    * Return the service of the cache.
    *
    * @return null: a wrapper belongs to no service
    */
    public CacheService getCacheService()
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public void release()
        {
        m_fActive = false;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isActive()
        {
        return m_fActive;
        }

    /**
    * Not supported: the project queries only partitioned caches.
    *
    * @param filter  the filter
    *
    * @return never
    */
    public Set keySet(Filter filter)
        {
        throw new UnsupportedOperationException();
        }

    /**
    * Not supported: the wrapped map reports no changes.
    *
    * @param listener  the listener
    */
    public void addMapListener(MapListener listener)
        {
        throw new UnsupportedOperationException();
        }

    /**
    * Not supported: the wrapped map reports no changes.
    *
    * @param listener  the listener
    */
    public void removeMapListener(MapListener listener)
        {
        throw new UnsupportedOperationException();
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Describe the cache without its contents.
    *
    * @return the name
    */
    public String toString()
        {
        return "WrapperNamedCache(Name=" + m_sName + ')';
        }


    // ----- data members ---------------------------------------------------

    /**
    * The wrapped map.
    */
    private final Map m_map;

    /**
    * The cache name.
    */
    private final String m_sName;

    /**
    * Whether this reference has not been released.
    */
    private volatile boolean m_fActive = true;
    }
