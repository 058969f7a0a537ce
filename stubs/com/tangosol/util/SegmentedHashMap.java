// Stand-in for the outside cache library's com.tangosol.util.SegmentedHashMap
// (that library cannot be had): a thread-safe Map, here a ConcurrentHashMap.
// Its iterators support remove() and go on while the map changes (the session
// model moves attributes between maps while it iterates them); a null key is
// never found.
package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;

/**
* SegmentedHashMap is a Map whose operations are thread-safe and whose
* iterators tolerate concurrent changes.
*/
public class SegmentedHashMap
        extends ConcurrentHashMap
    {
    // ----- Map interface --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object get(Object oKey)
        {
        return oKey == null ? null : super.get(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(Object oKey)
        {
        return oKey != null && super.containsKey(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public Object remove(Object oKey)
        {
        return oKey == null ? null : super.remove(oKey);
        }
    }
