// Stand-in for the storage-side entries of the outside cache library (that
// library cannot be had): the entry of a partitioned cache that filters,
// entry processors and aggregators see. Its value is the stored Binary.
package com.tangosol.net;

import com.tangosol.util.Binary;
import com.tangosol.util.InvocableMap;

/**
* StorageEntry is an entry of a PartitionedCache as stored: its value is the
* serialized value (a Binary, or null if absent). Changes made through it are
* written to the cache when the agent returns.
*/
public class StorageEntry
        implements InvocableMap.Entry
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an entry.
    *
    * @param cache   the cache
    * @param binKey  the serialized key
    * @param binValue  the stored value, or null if absent
    */
    StorageEntry(PartitionedCache cache, Binary binKey, Binary binValue)
        {
        m_cache    = cache;
        m_binKey   = binKey;
        m_binValue = binValue;
        }


    // ----- InvocableMap.Entry interface -----------------------------------

    /**
    * Return the key.
    *
    * @return the deserialized key
    */
    public Object getKey()
        {
        return m_cache.fromBinary(m_binKey);
        }

    /**
    * Return the stored value.
    *
    * @return the serialized value (a Binary), or null if absent
    */
    public Object getValue()
        {
        return m_binValue;
        }

    /**
    * Replace the stored value.
    *
    * @param oValue  the new serialized value (a Binary)
    *
    * @return the previous serialized value
    */
    public Object setValue(Object oValue)
        {
        Object oOld = m_binValue;
        m_binValue = (Binary) oValue;
        return oOld;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isPresent()
        {
        return m_binValue != null;
        }

    /**
    * {@inheritDoc}
    */
    public void remove(boolean fSynthetic)
        {
        m_binValue = null;
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the member holding the lock of the key.
    *
    * @return the Member, or null if the key is not locked
    */
    public Member getLockHolder()
        {
        return m_cache.getLockHolder(m_binKey);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The cache.
    */
    private final PartitionedCache m_cache;

    /**
    * The serialized key.
    */
    private final Binary m_binKey;

    /**
    * The current value.
    */
    private Binary m_binValue;
    }
