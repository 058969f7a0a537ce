// Stand-in for the outside cache library's com.tangosol.util.SegmentedHashSet
// (that library cannot be had): a thread-safe Set; here a synchronized HashSet.
package com.tangosol.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
* SegmentedHashSet is a Set whose single operations are thread-safe.
*/
public class SegmentedHashSet
        extends AbstractSet
    {
    // ----- Set interface --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public boolean add(Object o)
        {
        return m_set.add(o);
        }

    /**
    * {@inheritDoc}
    */
    public boolean contains(Object o)
        {
        return m_set.contains(o);
        }

    /**
    * {@inheritDoc}
    */
    public int size()
        {
        return m_set.size();
        }

    /**
    * {@inheritDoc}
    */
    public Iterator iterator()
        {
        // Unlike the library set, this iterator fails fast on concurrent change.
        return m_set.iterator();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The synchronized set that holds the elements.
    */
    private final Set m_set = Collections.synchronizedSet(new HashSet());
    }
