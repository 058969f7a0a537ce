// Stand-in for the outside cache library's com.tangosol.util.NullImplementation
// (that library cannot be had): empty and pass-through implementations.
package com.tangosol.util;

import java.util.Collections;
import java.util.Set;

/**
* NullImplementation supplies do-nothing objects.
*/
public class NullImplementation
    {
    /**
    * Return an immutable empty Set.
    *
    * @return the empty Set
    */
    public static Set getSet()
        {
        return Collections.EMPTY_SET;
        }

    /**
    * Return a Converter that returns its argument.
    *
    * @return the pass-through Converter
    */
    public static Converter getConverter()
        {
        return CONVERTER_PASS;
        }

    /**
    * The pass-through Converter.
    */
    private static final Converter CONVERTER_PASS = new Converter()
        {
        public Object convert(Object o)
            {
            return o;
            }
        };
    }
