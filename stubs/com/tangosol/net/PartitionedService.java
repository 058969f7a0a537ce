// Stand-in for the partitioned cache service of the outside cache library
// (that library cannot be had): the "DistributedCache" service of the
// single-member cluster, which owns all partitions and stores its caches'
// keys and values serialized.
package com.tangosol.net;

import com.tangosol.io.DefaultSerializer;
import com.tangosol.io.Serializer;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Binary;

/**
* PartitionedService is a DistributedCacheService whose only member owns
* every partition.
*/
class PartitionedService
        extends SimpleService
        implements DistributedCacheService
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a running service.
    *
    * @param sName  the service name
    */
    PartitionedService(String sName)
        {
        super(sName, TYPE);
        }


    // ----- CacheService interface -----------------------------------------

    /**
    * {@inheritDoc}
    */
    public Serializer getSerializer()
        {
        return m_serializer;
        }


    // ----- DistributedCacheService interface ------------------------------

    /**
    * {@inheritDoc}
    */
    public boolean isLocalStorageEnabled()
        {
        return true;
        }

    /**
    * {@inheritDoc}
    */
    public PartitionSet getOwnedPartitions(Member member)
        {
        PartitionSet parts = new PartitionSet(PARTITIONS);
        if (member.equals(getCluster().getLocalMember()))
            {
            parts.fill();
            }
        return parts;
        }

    /**
    * {@inheritDoc}
    */
    public int getPartitionCount()
        {
        return PARTITIONS;
        }

    /**
    * {@inheritDoc}
    */
    public Member getKeyOwner(Object oKey)
        {
        return getCluster().getLocalMember();
        }


    // ----- internal -------------------------------------------------------

    /**
    * Return the partition of a serialized key.
    *
    * @param binKey  the key
    *
    * @return the partition number
    */
    int getPartition(Binary binKey)
        {
        return (binKey.hashCode() & 0x7FFFFFFF) % PARTITIONS;
        }

    /**
    * {@inheritDoc}
    */
    synchronized NamedCache ensureCache(String sName)
        {
        PartitionedCache cacheShared = (PartitionedCache) m_mapCaches.get(sName);
        PartitionedCache cache       = new PartitionedCache(this, sName, cacheShared);
        if (cacheShared == null)
            {
            m_mapCaches.put(sName, cache);
            }
        return cache;
        }


    // ----- constants and data members -------------------------------------

    /**
    * The service type.
    */
    static final String TYPE = "DistributedCache";

    /**
    * The number of partitions.
    */
    static final int PARTITIONS = 257;

    /**
    * The serializer of keys and values.
    */
    private final Serializer m_serializer = new DefaultSerializer();
    }
