// Stand-in for the outside cache library's com.tangosol.util.SimpleEnumerator
// (that library cannot be had): an Iterator over an array.
package com.tangosol.util;

import java.util.Arrays;

/**
* SimpleEnumerator iterates the elements of an array in order.
*/
public class SimpleEnumerator
        extends IteratorEnumerator
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an enumerator over the array.
    *
    * @param ao  the array; it is not copied
    */
    public SimpleEnumerator(Object[] ao)
        {
        super(Arrays.asList(ao).iterator());
        }
    }
