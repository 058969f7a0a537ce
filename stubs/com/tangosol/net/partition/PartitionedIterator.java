// Stand-in for the outside cache library's
// com.tangosol.net.partition.PartitionedIterator (that library cannot be had):
// iterates the keys of a partitioned cache whose entries match a filter, one
// partition at a time.
package com.tangosol.net.partition;

import com.tangosol.net.PartitionedCache;
import com.tangosol.util.Filter;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
* PartitionedIterator lazily yields the keys of the entries in a set of
* partitions whose stored entry matches a filter; each partition is queried
* when the iteration reaches it.
*/
public class PartitionedIterator
        implements Iterator
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an iterator.
    *
    * @param cache       the partitioned cache (a PartitionedCache)
    * @param filter      the filter, evaluated against the stored entries
    * @param partitions  the partitions to visit
    * @param nOptions    the iteration options (keys are always returned)
    */
    public PartitionedIterator(Map cache, Filter filter, PartitionSet partitions, int nOptions)
        {
        m_cache      = (PartitionedCache) cache;
        m_filter     = filter;
        m_partitions = partitions;
        }


    // ----- Iterator interface ---------------------------------------------

    /**
    * {@inheritDoc}
    */
    public boolean hasNext()
        {
        while (m_iterChunk == null || !m_iterChunk.hasNext())
            {
            int nPartition = m_partitions.next(m_nPartition + 1);
            if (nPartition < 0)
                {
                return false;
                }
            m_nPartition = nPartition;
            m_iterChunk  = m_cache.keySet(m_filter, nPartition).iterator();
            }
        return true;
        }

    /**
    * {@inheritDoc}
    */
    public Object next()
        {
        if (!hasNext())
            {
            throw new NoSuchElementException();
            }
        return m_iterChunk.next();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The cache.
    */
    private final PartitionedCache m_cache;

    /**
    * The filter.
    */
    private final Filter m_filter;

    /**
    * The partitions to visit.
    */
    private final PartitionSet m_partitions;

    /**
    * The partition of the current chunk (-1 before the first).
    */
    private int m_nPartition = -1;

    /**
    * The keys of the current partition.
    */
    private Iterator m_iterChunk;
    }
