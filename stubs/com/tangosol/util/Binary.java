// Stand-in for the outside cache library's com.tangosol.util.Binary (that
// library cannot be had): an immutable sequence of bytes, such as the
// serialized form of a cache value.
package com.tangosol.util;

import java.io.Serializable;
import java.util.Arrays;

/**
* Binary is an immutable byte sequence compared by content.
*/
public class Binary
        implements Serializable
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a Binary holding a copy of the bytes.
    *
    * @param ab  the bytes
    */
    public Binary(byte[] ab)
        {
        m_ab = ab.clone();
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return a copy of the bytes.
    *
    * @return the bytes
    */
    public byte[] toByteArray()
        {
        return m_ab.clone();
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Compare by content.
    *
    * @param o  the other object
    *
    * @return true if o is a Binary with the same bytes
    */
    public boolean equals(Object o)
        {
        return o instanceof Binary && Arrays.equals(m_ab, ((Binary) o).m_ab);
        }

    /**
    * Return a hash of the content.
    *
    * @return the hash code
    */
    public int hashCode()
        {
        return Arrays.hashCode(m_ab);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The bytes; never changed.
    */
    private final byte[] m_ab;
    }
