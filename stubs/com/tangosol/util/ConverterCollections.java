// Stand-in for the outside cache library's com.tangosol.util.ConverterCollections
// (that library cannot be had): live collection views whose elements are
// converted on the way out.
package com.tangosol.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
* ConverterCollections makes converting views of collections.
*/
public class ConverterCollections
    {
    /**
    * Return a live Set view whose elements are convUp.convert(element) of the
    * underlying set. The view supports iteration and size only, so convDown
    * goes unused.
    *
    * @param set       the underlying set
    * @param convUp    converts underlying elements to view elements
    * @param convDown  converts view elements to underlying ones
    *
    * @return the converting view
    */
    public static Set getSet(final Set set, final Converter convUp, Converter convDown)
        {
        return new AbstractSet()
            {
            public Iterator iterator()
                {
                final Iterator iter = set.iterator();
                return new Iterator()
                    {
                    public boolean hasNext()
                        {
                        return iter.hasNext();
                        }

                    public Object next()
                        {
                        return convUp.convert(iter.next());
                        }
                    };
                }

            public int size()
                {
                return set.size();
                }
            };
        }
    }
