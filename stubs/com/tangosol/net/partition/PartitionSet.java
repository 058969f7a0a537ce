// Stand-in for the outside cache library's
// com.tangosol.net.partition.PartitionSet (that library cannot be had): a set
// of partition numbers.
package com.tangosol.net.partition;

import java.util.BitSet;

/**
* PartitionSet is a set of the partitions 0 to the partition count - 1.
*/
public class PartitionSet
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an empty set.
    *
    * @param cPartitions  the partition count
    */
    public PartitionSet(int cPartitions)
        {
        m_cPartitions = cPartitions;
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Add every partition.
    */
    public void fill()
        {
        m_bits.set(0, m_cPartitions);
        }

    /**
    * Return the first partition in the set at or after a partition.
    *
    * @param nPartition  the partition to start at
    *
    * @return the partition number, or -1 if there is none
    */
    public int next(int nPartition)
        {
        return m_bits.nextSetBit(nPartition);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The partition count.
    */
    private final int m_cPartitions;

    /**
    * The partitions in the set.
    */
    private final BitSet m_bits = new BitSet();
    }
