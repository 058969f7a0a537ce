// Stand-in for the outside cache library's com.tangosol.util.SimpleEnumerator
// (that library cannot be had): an Iterator over an array.
package com.tangosol.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
* SimpleEnumerator iterates the elements of an array in order.
*/
public class SimpleEnumerator
        implements Iterator
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an enumerator over the array.
    *
    * @param ao  the array; it is not copied
    */
    public SimpleEnumerator(Object[] ao)
        {
        m_ao = ao;
        }


    // ----- Iterator interface ---------------------------------------------

    /**
    * Check whether more elements remain.
    *
    * @return true if next() has an element
    */
    public boolean hasNext()
        {
        return m_iNext < m_ao.length;
        }

    /**
    * Return the next element.
    *
    * @return the next element
    */
    public Object next()
        {
        if (!hasNext())
            {
            throw new NoSuchElementException();
            }
        return m_ao[m_iNext++];
        }


    // ----- data members ---------------------------------------------------

    /**
    * The array.
    */
    private final Object[] m_ao;

    /**
    * The index of the next element.
    */
    private int m_iNext;
    }
