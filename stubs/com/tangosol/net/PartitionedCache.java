// Stand-in for the partitioned caches of the outside cache library (that
// library cannot be had): a cache of the "DistributedCache" service. Keys and
// values are stored serialized in the service's partitions, so every read
// returns a fresh copy as a remote cache would; locks belong to the member,
// so any thread of this JVM may release them.
package com.tangosol.net;

import com.tangosol.net.cache.LocalCache;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.WrapperException;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
* PartitionedCache is one reference to a cache of a PartitionedService; all
* references to the same cache share its storage, locks and listeners. The
* storage monitor (the partition array) guards every access.
*/
public class PartitionedCache
        extends AbstractMap
        implements NamedCache
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a reference to a cache.
    *
    * @param service      the service
    * @param sName        the cache name
    * @param cacheShared  a reference whose storage to share, or null for new
    *                     storage
    */
    PartitionedCache(PartitionedService service, String sName, PartitionedCache cacheShared)
        {
        m_service = service;
        m_sName   = sName;
        if (cacheShared == null)
            {
            m_amapPartition = new LocalCache[service.getPartitionCount()];
            for (int i = 0; i < m_amapPartition.length; i++)
                {
                m_amapPartition[i] = new LocalCache(Integer.MAX_VALUE);
                }
            m_setLocked     = new HashSet();
            m_listListeners = new CopyOnWriteArrayList();
            }
        else
            {
            m_amapPartition = cacheShared.m_amapPartition;
            m_setLocked     = cacheShared.m_setLocked;
            m_listListeners = cacheShared.m_listListeners;
            }
        }


    // ----- Map interface --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object get(Object oKey)
        {
        Binary binKey = toBinary(oKey);
        Binary binValue;
        synchronized (m_amapPartition)
            {
            binValue = getStored(binKey);
            }
        return fromBinary(binValue);
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(Object oKey)
        {
        Binary binKey = toBinary(oKey);
        synchronized (m_amapPartition)
            {
            return getStored(binKey) != null;
            }
        }

    /**
    * {@inheritDoc}
    */
    public Object put(Object oKey, Object oValue)
        {
        return put(oKey, oValue, 0L);
        }

    /**
    * Store the entry without deserializing the previous value.
    *
    * @param map  the entries
    */
    public void putAll(Map map)
        {
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            update(toBinary(entry.getKey()), toBinary(entry.getValue()), 0L);
            }
        }

    /**
    * {@inheritDoc}
    */
    public Object remove(Object oKey)
        {
        return fromBinary(update(toBinary(oKey), null, 0L));
        }

    /**
    * {@inheritDoc}
    */
    public void clear()
        {
        for (Iterator iter = snapshot().keySet().iterator(); iter.hasNext(); )
            {
            update((Binary) iter.next(), null, 0L);
            }
        }

    /**
    * {@inheritDoc}
    */
    public int size()
        {
        synchronized (m_amapPartition)
            {
            int c = 0;
            for (int i = 0; i < m_amapPartition.length; i++)
                {
                c += m_amapPartition[i].size();
                }
            return c;
            }
        }

    /**
    * Return a view of the keys that deserializes no value; its iterator
    * works on a snapshot and supports remove.
    *
    * @return the key set
    */
    public Set keySet()
        {
        return new View(false);
        }

    /**
    * Return a view of the entries (fresh copies); its iterator works on a
    * snapshot and supports remove.
    *
    * @return the entry set
    */
    public Set entrySet()
        {
        return new View(true);
        }


    // ----- CacheMap interface ---------------------------------------------

    /**
    * Store the entry; it expires after cMillis ms (0 or less: never).
    *
    * @param oKey     the key
    * @param oValue   the value
    * @param cMillis  the expiry delay
    *
    * @return a copy of the previous value, or null
    *
    * @throws WrapperException (from ExternalizableHelper.toBinary) if the
    *         key or the value cannot be serialized
    */
    public Object put(Object oKey, Object oValue, long cMillis)
        {
        return fromBinary(update(toBinary(oKey), toBinary(oValue), cMillis));
        }


    // ----- InvocableMap interface -----------------------------------------

    /**
    * Run the processor atomically against the StorageEntry of the key and
    * store the entry's resulting value if the processor changed it.
    *
    * @param oKey   the key
    * @param agent  the processor
    *
    * @return the result of the processor
    */
    public Object invoke(Object oKey, InvocableMap.EntryProcessor agent)
        {
        Binary       binKey = toBinary(oKey);
        Binary       binOld;
        StorageEntry entry;
        Object       oResult;
        synchronized (m_amapPartition)
            {
            binOld  = getStored(binKey);
            entry   = new StorageEntry(this, binKey, binOld);
            oResult = agent.process(entry);
            if (entry.getValue() != binOld)
                {
                store(binKey, (Binary) entry.getValue(), 0L);
                }
            }
        dispatch(binKey, binOld, (Binary) entry.getValue());
        return oResult;
        }

    /**
    * Run the aggregator against the StorageEntry objects of those keys that
    * are present.
    *
    * @param collKeys  the keys
    * @param agent     the aggregator
    *
    * @return the result of the aggregator
    */
    public Object aggregate(Collection collKeys, InvocableMap.EntryAggregator agent)
        {
        Set setEntries = new HashSet();
        synchronized (m_amapPartition)
            {
            for (Iterator iter = collKeys.iterator(); iter.hasNext(); )
                {
                Binary binKey   = toBinary(iter.next());
                Binary binValue = getStored(binKey);
                if (binValue != null)
                    {
                    setEntries.add(new StorageEntry(this, binKey, binValue));
                    }
                }
            return agent.aggregate(setEntries);
            }
        }


    // ----- ConcurrentMap interface ----------------------------------------

    /**
    * Lock the key for this member without waiting.
    *
    * @param oKey  the key
    *
    * @return true if the lock was obtained
    */
    public boolean lock(Object oKey)
        {
        return lock(oKey, 0L);
        }

    /**
    * Lock the key for this member. The lock is not counted: while it is
    * held, every lock request (of any thread) waits until some thread
    * unlocks it.
    *
    * @param oKey   the key
    * @param cWait  -1 to wait forever, 0 not to wait, else the ms to wait
    *
    * @return true if the lock was obtained
    */
    public boolean lock(Object oKey, long cWait)
        {
        Binary binKey = toBinary(oKey);
        long   ldtEnd = cWait > 0L ? Base.getSafeTimeMillis() + cWait : Long.MAX_VALUE;
        synchronized (m_amapPartition)
            {
            while (m_setLocked.contains(binKey))
                {
                long cRemain = ldtEnd - Base.getSafeTimeMillis();
                if (cWait == 0L || cRemain <= 0L)
                    {
                    return false;
                    }
                try
                    {
                    m_amapPartition.wait(cWait < 0L ? 0L : cRemain);
                    }
                catch (InterruptedException e)
                    {
                    Thread.currentThread().interrupt();
                    throw new WrapperException(e);
                    }
                }
            return m_setLocked.add(binKey);
            }
        }

    /**
    * Release the member's lock of the key, whichever thread took it.
    *
    * @param oKey  the key
    *
    * @return true if the key was locked
    */
    public boolean unlock(Object oKey)
        {
        Binary binKey = toBinary(oKey);
        synchronized (m_amapPartition)
            {
            boolean fLocked = m_setLocked.remove(binKey);
            m_amapPartition.notifyAll();
            return fLocked;
            }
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
    * {@inheritDoc}
    */
    public CacheService getCacheService()
        {
        return m_service;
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
        return m_fActive && m_service.isRunning();
        }

    /**
    * Return the keys of the entries whose StorageEntry matches the filter.
    *
    * @param filter  the filter
    *
    * @return a new Set of keys
    */
    public Set keySet(Filter filter)
        {
        Set setKeys = new HashSet();
        for (int i = 0; i < m_amapPartition.length; i++)
            {
            setKeys.addAll(keySet(filter, i));
            }
        return setKeys;
        }

    /**
    * {@inheritDoc}
    */
    public void addMapListener(MapListener listener)
        {
        m_listListeners.add(listener);
        }

    /**
    * {@inheritDoc}
    */
    public void removeMapListener(MapListener listener)
        {
        m_listListeners.remove(listener);
        }


    // ----- partitions -----------------------------------------------------

    /**
    * Return the keys of the entries of one partition whose StorageEntry
    * matches the filter.
    *
    * @param filter      the filter
    * @param nPartition  the partition number
    *
    * @return a new Set of keys
    */
    public Set keySet(Filter filter, int nPartition)
        {
        List listKeys = new ArrayList();
        synchronized (m_amapPartition)
            {
            for (Iterator iter = m_amapPartition[nPartition].entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry  = (Map.Entry) iter.next();
                Binary    binKey = (Binary) entry.getKey();
                if (filter.evaluate(new StorageEntry(this, binKey, (Binary) entry.getValue())))
                    {
                    listKeys.add(binKey);
                    }
                }
            }
        Set setKeys = new HashSet();
        for (Iterator iter = listKeys.iterator(); iter.hasNext(); )
            {
            setKeys.add(fromBinary((Binary) iter.next()));
            }
        return setKeys;
        }


    // ----- internal -------------------------------------------------------

    /**
    * Serialize with the service's serializer.
    *
    * @param o  the object
    *
    * @return the Binary
    */
    Binary toBinary(Object o)
        {
        return ExternalizableHelper.toBinary(o, m_service.getSerializer());
        }

    /**
    * Deserialize with the service's serializer.
    *
    * @param bin  the Binary, or null
    *
    * @return a new object, or null
    */
    Object fromBinary(Binary bin)
        {
        return bin == null ? null : ExternalizableHelper.fromBinary(bin, m_service.getSerializer());
        }

    /**
    * Return the member holding the lock of a key.
    *
    * @param binKey  the serialized key
    *
    * @return the local Member, or null if the key is not locked
    */
    Member getLockHolder(Binary binKey)
        {
        synchronized (m_amapPartition)
            {
            return m_setLocked.contains(binKey) ? m_service.getCluster().getLocalMember() : null;
            }
        }

    /**
    * Return the stored value of a key, dropping it if it has expired. The
    * caller holds the storage monitor.
    *
    * @param binKey  the serialized key
    *
    * @return the stored value or null
    */
    protected Binary getStored(Binary binKey)
        {
        return (Binary) m_amapPartition[m_service.getPartition(binKey)].get(binKey);
        }

    /**
    * Store or remove the value of a key. The caller holds the storage
    * monitor.
    *
    * @param binKey    the serialized key
    * @param binValue  the serialized value, or null to remove the entry
    * @param cMillis   the expiry delay in ms (0 or less: never)
    *
    * @return the previous stored value or null
    */
    protected Binary store(Binary binKey, Binary binValue, long cMillis)
        {
        LocalCache map = m_amapPartition[m_service.getPartition(binKey)];
        return (Binary) (binValue == null ? map.remove(binKey) : map.put(binKey, binValue, cMillis));
        }

    /**
    * Store or remove the value of a key and tell the listeners.
    *
    * @param binKey    the serialized key
    * @param binValue  the serialized value, or null to remove the entry
    * @param cMillis   the expiry delay in ms (0 or less: never)
    *
    * @return the previous stored value or null
    */
    protected Binary update(Binary binKey, Binary binValue, long cMillis)
        {
        Binary binOld;
        synchronized (m_amapPartition)
            {
            binOld = store(binKey, binValue, cMillis);
            }
        dispatch(binKey, binOld, binValue);
        return binOld;
        }

    /**
    * Return a copy of all stored entries.
    *
    * @return a new Map of serialized key to serialized value
    */
    protected Map snapshot()
        {
        Map map = new LinkedHashMap();
        synchronized (m_amapPartition)
            {
            for (int i = 0; i < m_amapPartition.length; i++)
                {
                map.putAll(m_amapPartition[i]);
                }
            }
        return map;
        }

    /**
    * Tell the listeners (on the calling thread, outside the storage monitor)
    * about a change.
    *
    * @param binKey  the serialized key
    * @param binOld  the previous value or null
    * @param binNew  the new value or null
    */
    protected void dispatch(Binary binKey, Binary binOld, Binary binNew)
        {
        if (m_listListeners.isEmpty() || binOld == null && binNew == null || binOld == binNew)
            {
            return;
            }
        int nId = binOld == null ? MapEvent.ENTRY_INSERTED
                : binNew == null ? MapEvent.ENTRY_DELETED : MapEvent.ENTRY_UPDATED;
        MapEvent evt = new MapEvent(this, nId);
        for (Iterator iter = m_listListeners.iterator(); iter.hasNext(); )
            {
            evt.dispatch((MapListener) iter.next());
            }
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Describe the cache without its contents.
    *
    * @return the name and service
    */
    public String toString()
        {
        return "PartitionedCache(Name=" + m_sName + ", Service=" + m_service + ')';
        }


    // ----- inner class: View ----------------------------------------------

    /**
    * View is the key set or the entry set of the cache.
    */
    protected class View
            extends AbstractSet
        {
        /**
        * Construct a view.
        *
        * @param fEntries  true for the entry set, false for the key set
        */
        protected View(boolean fEntries)
            {
            m_fEntries = fEntries;
            }

        /**
        * Iterate a snapshot of the entries, deserializing as it goes.
        *
        * @return the iterator
        */
        public Iterator iterator()
            {
            final Iterator iter = snapshot().entrySet().iterator();
            return new Iterator()
                {
                public boolean hasNext()
                    {
                    return iter.hasNext();
                    }

                public Object next()
                    {
                    Map.Entry entry = (Map.Entry) iter.next();
                    m_binKey = (Binary) entry.getKey();
                    Object oKey = fromBinary(m_binKey);
                    return m_fEntries
                            ? new AbstractMap.SimpleEntry(oKey, fromBinary((Binary) entry.getValue()))
                            : oKey;
                    }

                public void remove()
                    {
                    update(m_binKey, null, 0L);
                    }

                /**
                * The serialized key last returned.
                */
                private Binary m_binKey;
                };
            }

        /**
        * {@inheritDoc}
        */
        public int size()
            {
            return PartitionedCache.this.size();
            }

        /**
        * Remove a key (from the key set) without deserializing its value.
        *
        * @param o  the key or entry
        *
        * @return true if the entry existed
        */
        public boolean remove(Object o)
            {
            return m_fEntries ? super.remove(o) : update(toBinary(o), null, 0L) != null;
            }

        /**
        * True for the entry set, false for the key set.
        */
        private final boolean m_fEntries;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The service.
    */
    private final PartitionedService m_service;

    /**
    * The cache name.
    */
    private final String m_sName;

    /**
    * Whether this reference has not been released.
    */
    private volatile boolean m_fActive = true;

    /**
    * The partitions (shared): caches of serialized key to serialized value,
    * which drop expired entries. The array is the storage monitor.
    */
    private final LocalCache[] m_amapPartition;

    /**
    * The keys locked by this member (shared), serialized.
    */
    private final Set m_setLocked;

    /**
    * The map listeners (shared).
    */
    private final List m_listListeners;
    }
