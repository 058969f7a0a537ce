// Stand-in for the outside cache library's com.tangosol.util.ValueExtractor
// (that library cannot be had): derives a value from an object, for filters.
package com.tangosol.util;

/**
* ValueExtractor extracts a value from a target object.
*/
public interface ValueExtractor
    {
    /**
    * Extract the value from the target.
    *
    * @param oTarget  the object to extract from
    *
    * @return the extracted value
    */
    public Object extract(Object oTarget);
    }
