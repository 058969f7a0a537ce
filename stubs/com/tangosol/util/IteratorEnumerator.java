// Stand-in for the outside cache library's com.tangosol.util.IteratorEnumerator
// (that library cannot be had): an Iterator and Enumeration that delegates to
// an Iterator.
package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
* IteratorEnumerator passes every call on to the wrapped Iterator.
*/
public class IteratorEnumerator
        implements Iterator, Enumeration
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Wrap an Iterator.
    *
    * @param iter  the Iterator
    */
    public IteratorEnumerator(Iterator iter)
        {
        m_iter = iter;
        }


    // ----- Iterator and Enumeration interfaces ----------------------------

    /**
    * Check whether more elements remain.
    *
    * @return true if next() has an element
    */
    public boolean hasNext()
        {
        return m_iter.hasNext();
        }

    /**
    * Return the next element.
    *
    * @return the next element
    */
    public Object next()
        {
        return m_iter.next();
        }

    /**
    * Same as hasNext().
    *
    * @return true if more elements remain
    */
    public boolean hasMoreElements()
        {
        return hasNext();
        }

    /**
    * Same as next().
    *
    * @return the next element
    */
    public Object nextElement()
        {
        return next();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The wrapped Iterator.
    */
    private final Iterator m_iter;
    }
