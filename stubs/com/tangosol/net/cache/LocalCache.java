// Stand-in for the outside cache library's com.tangosol.net.cache.LocalCache
// (that library cannot be had): a thread-safe in-memory cache holding its
// objects by reference, with a size limit and expiry.
package com.tangosol.net.cache;

import com.tangosol.util.Base;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
* LocalCache keeps at most a number of entries (dropping the oldest stored
* when over) that may expire. Every method holds the cache's monitor; the
* views iterate over a copy.
*/
public class LocalCache
        extends AbstractMap
        implements CacheMap
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a cache whose entries do not expire by default.
    *
    * @param cUnits  the most entries kept
    */
    public LocalCache(int cUnits)
        {
        this(cUnits, 0);
        }

    /**
    * Construct a cache.
    *
    * @param cUnits         the most entries kept
    * @param cExpiryMillis  the default expiry delay in ms (0: never)
    */
    public LocalCache(int cUnits, int cExpiryMillis)
        {
        m_cUnits        = cUnits;
        m_cExpiryMillis = cExpiryMillis;
        }


    // ----- Map interface --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public synchronized Object get(Object oKey)
        {
        return isExpired(oKey) ? null : m_map.get(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public synchronized boolean containsKey(Object oKey)
        {
        return !isExpired(oKey) && m_map.containsKey(oKey);
        }

    /**
    * Store the entry with the default expiry.
    *
    * @param oKey    the key
    * @param oValue  the value
    *
    * @return the previous value, or null
    */
    public Object put(Object oKey, Object oValue)
        {
        return put(oKey, oValue, 0L);
        }

    /**
    * {@inheritDoc}
    */
    public synchronized Object remove(Object oKey)
        {
        Object oOld = get(oKey);
        m_map.remove(oKey);
        m_mapExpiry.remove(oKey);
        return oOld;
        }

    /**
    * {@inheritDoc}
    */
    public synchronized void clear()
        {
        m_map.clear();
        m_mapExpiry.clear();
        }

    /**
    * {@inheritDoc}
    */
    public synchronized int size()
        {
        evict();
        return m_map.size();
        }

    /**
    * Return the entry set: its iterator runs over a copy of the entries, so
    * that other threads may change the cache meanwhile, and its remove()
    * removes the entry from the cache.
    *
    * @return the entry set
    */
    public Set entrySet()
        {
        return new AbstractSet()
            {
            public Iterator iterator()
                {
                final Iterator iter;
                synchronized (LocalCache.this)
                    {
                    evict();
                    iter = new ArrayList(m_map.entrySet()).iterator();
                    }
                return new Iterator()
                    {
                    public boolean hasNext()
                        {
                        return iter.hasNext();
                        }

                    public Object next()
                        {
                        return m_entry = (Map.Entry) iter.next();
                        }

                    public void remove()
                        {
                        LocalCache.this.remove(m_entry.getKey());
                        }

                    private Map.Entry m_entry;
                    };
                }

            public int size()
                {
                return LocalCache.this.size();
                }
            };
        }


    // ----- CacheMap interface ---------------------------------------------

    /**
    * {@inheritDoc}
    */
    public synchronized Object put(Object oKey, Object oValue, long cMillis)
        {
        Object oOld = remove(oKey);
        long   cExpiry = cMillis == 0L ? m_cExpiryMillis : cMillis;
        m_map.put(oKey, oValue);
        if (cExpiry > 0L)
            {
            m_mapExpiry.put(oKey, Base.makeLong(Base.getSafeTimeMillis() + cExpiry));
            }
        evict();
        return oOld;
        }


    // ----- internal -------------------------------------------------------

    /**
    * Return whether the entry of the key has expired. The caller holds the
    * monitor.
    *
    * @param oKey  the key
    *
    * @return true if the entry has expired
    */
    protected boolean isExpired(Object oKey)
        {
        Long LdtExpiry = (Long) m_mapExpiry.get(oKey);
        return LdtExpiry != null && LdtExpiry.longValue() <= Base.getSafeTimeMillis();
        }

    /**
    * Drop the expired entries, then the oldest stored entries over the
    * limit. The caller holds the monitor.
    */
    protected void evict()
        {
        long ldtNow = Base.getSafeTimeMillis();
        for (Iterator iter = m_mapExpiry.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            if (((Long) entry.getValue()).longValue() <= ldtNow)
                {
                m_map.remove(entry.getKey());
                iter.remove();
                }
            }
        for (Iterator iter = m_map.keySet().iterator(); m_map.size() > m_cUnits; )
            {
            m_mapExpiry.remove(iter.next());
            iter.remove();
            }
        }


    // ----- data members ---------------------------------------------------

    /**
    * The most entries kept.
    */
    private final int m_cUnits;

    /**
    * The default expiry delay in ms (0: never).
    */
    private final int m_cExpiryMillis;

    /**
    * The entries, oldest stored first.
    */
    private final Map m_map = new LinkedHashMap();

    /**
    * The expiry times: key to Long epoch ms.
    */
    private final Map m_mapExpiry = new HashMap();
    }
