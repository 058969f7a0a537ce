// Stand-in for the outside cache library's
// com.tangosol.net.DistributedCacheService (that library cannot be had): a
// cache service whose entries are spread over partitions.
package com.tangosol.net;

import com.tangosol.net.partition.PartitionSet;

/**
* DistributedCacheService is a partitioned cache service.
*/
public interface DistributedCacheService
        extends CacheService
    {
    /**
    * Return whether this member stores partitions.
    *
    * @return true if this member stores data
    */
    public boolean isLocalStorageEnabled();

    /**
    * Return the partitions a member owns.
    *
    * @param member  the member
    *
    * @return a new PartitionSet
    */
    public PartitionSet getOwnedPartitions(Member member);

    /**
    * Return the number of partitions.
    *
    * @return the partition count
    */
    public int getPartitionCount();

    /**
    * Return the member that owns the partition of the key.
    *
    * @param oKey  the key
    *
    * @return the owning Member
    */
    public Member getKeyOwner(Object oKey);
    }
