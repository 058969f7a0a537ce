// Stand-in for the outside cache library's com.tangosol.util.Converter (that
// library cannot be had): turns one object into another.
package com.tangosol.util;

/**
* Converter converts an object.
*/
public interface Converter
    {
    /**
    * Convert the object.
    *
    * @param o  the object
    *
    * @return the converted object
    */
    public Object convert(Object o);
    }
