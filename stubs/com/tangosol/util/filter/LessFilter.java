// Stand-in for the outside cache library's com.tangosol.util.filter.LessFilter
// (that library cannot be had): matches objects whose extracted value is less
// than a given value.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.ValueExtractor;

/**
* LessFilter matches when extractor.extract(o) &lt; value.
*/
public class LessFilter
        implements Filter
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a LessFilter.
    *
    * @param extractor  extracts a Comparable from the evaluated object
    * @param oValue     the value to compare against
    */
    public LessFilter(ValueExtractor extractor, Object oValue)
        {
        m_extractor = extractor;
        m_oValue    = oValue;
        }


    // ----- Filter interface -----------------------------------------------

    /**
    * Return true if the extracted value is less than the value.
    *
    * @param o  the object, passed to the extractor unchanged
    *
    * @return whether the extracted value is less than the value
    */
    public boolean evaluate(Object o)
        {
        return ((Comparable) m_extractor.extract(o)).compareTo(m_oValue) < 0;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The extractor.
    */
    private final ValueExtractor m_extractor;

    /**
    * The value to compare against.
    */
    private final Object m_oValue;
    }
