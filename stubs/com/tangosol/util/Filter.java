// Stand-in for the outside cache library's com.tangosol.util.Filter (that
// library cannot be had): a condition evaluated against an object, such as a
// cache entry in a query.
package com.tangosol.util;

/**
* Filter decides whether an object matches.
*/
public interface Filter
    {
    /**
    * Evaluate the object.
    *
    * @param o  the object to test
    *
    * @return true if the object matches
    */
    public boolean evaluate(Object o);
    }
