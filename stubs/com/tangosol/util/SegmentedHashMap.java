// Stand-in for the outside cache library's com.tangosol.util.SegmentedHashMap
// (that library cannot be had): a thread-safe Map; here a synchronized
// HashMap. Null keys and values are allowed, iterators support remove() and
// may throw ConcurrentModificationException while the map changes.
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
* SegmentedHashMap is a Map whose single operations are thread-safe.
*/
public class SegmentedHashMap
        extends AbstractMap
    {
    // ----- Map interface --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object get(Object oKey)
        {
        return m_map.get(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public Object put(Object oKey, Object oValue)
        {
        return m_map.put(oKey, oValue);
        }

    /**
    * {@inheritDoc}
    */
    public Object remove(Object oKey)
        {
        return m_map.remove(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(Object oKey)
        {
        return m_map.containsKey(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public void putAll(Map map)
        {
        m_map.putAll(map);
        }

    /**
    * {@inheritDoc}
    */
    public void clear()
        {
        m_map.clear();
        }

    /**
    * {@inheritDoc}
    */
    public int size()
        {
        return m_map.size();
        }

    /**
    * {@inheritDoc}
    */
    public Set keySet()
        {
        return m_map.keySet();
        }

    /**
    * {@inheritDoc}
    */
    public Collection values()
        {
        return m_map.values();
        }

    /**
    * {@inheritDoc}
    */
    public Set entrySet()
        {
        return m_map.entrySet();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The synchronized map that holds the entries.
    */
    private final Map m_map = Collections.synchronizedMap(new HashMap());
    }
