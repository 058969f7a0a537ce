// Stand-in for the outside cache library's com.tangosol.util.ChainedMap (that
// library cannot be had): a Map view over two maps in which the first map
// wins; remove removes from both, and the views' iterators support remove().
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
* ChainedMap presents the entries of two maps as one map. A key of the first
* map hides the same key of the second map.
*/
public class ChainedMap
        extends AbstractMap
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a view over two maps.
    *
    * @param mapFirst   the map that wins on lookup
    * @param mapSecond  the other map
    */
    public ChainedMap(Map mapFirst, Map mapSecond)
        {
        m_mapFirst  = mapFirst;
        m_mapSecond = mapSecond;
        }


    // ----- Map interface --------------------------------------------------

    /**
    * Look the key up in the first map, then in the second.
    *
    * @param oKey  the key
    *
    * @return the value, or null
    */
    public Object get(Object oKey)
        {
        Map map = m_mapFirst;
        return map.containsKey(oKey) ? map.get(oKey) : m_mapSecond.get(oKey);
        }

    /**
    * Remove the key from both maps.
    *
    * @param oKey  the key
    *
    * @return the value the view had for the key, or null
    */
    public Object remove(Object oKey)
        {
        boolean fFirst    = m_mapFirst.containsKey(oKey);
        Object  oValueOld = m_mapFirst.remove(oKey);
        Object  oValue2nd = m_mapSecond.remove(oKey);
        return fFirst ? oValueOld : oValue2nd;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isEmpty()
        {
        return m_mapFirst.isEmpty() && m_mapSecond.isEmpty();
        }

    /**
    * Return the entries of the first map followed by those entries of the
    * second map whose keys are not in the first. The iterator's remove()
    * removes the key from both maps.
    *
    * @return the live entry set
    */
    public Set entrySet()
        {
        return new AbstractSet()
            {
            public Iterator iterator()
                {
                return new Iterator()
                    {
                    public boolean hasNext()
                        {
                        while (m_entryNext == null)
                            {
                            m_fCurrent = false;
                            if (m_iter.hasNext())
                                {
                                Map.Entry entry = (Map.Entry) m_iter.next();
                                if (m_fFirst || !m_mapFirst.containsKey(entry.getKey()))
                                    {
                                    m_entryNext = entry;
                                    }
                                }
                            else if (m_fFirst)
                                {
                                m_fFirst = false;
                                m_iter   = m_mapSecond.entrySet().iterator();
                                }
                            else
                                {
                                return false;
                                }
                            }
                        return true;
                        }

                    public Object next()
                        {
                        if (!hasNext())
                            {
                            throw new NoSuchElementException();
                            }
                        m_entryLast = m_entryNext;
                        m_entryNext = null;
                        m_fCurrent  = true;
                        return m_entryLast;
                        }

                    public void remove()
                        {
                        if (!m_fCurrent)
                            {
                            // no current entry, or hasNext() has moved the
                            // underlying iterator past it
                            throw new IllegalStateException();
                            }
                        m_iter.remove();
                        if (m_fFirst)
                            {
                            m_mapSecond.remove(m_entryLast.getKey());
                            }
                        m_fCurrent = false;
                        }

                    private Iterator  m_iter   = m_mapFirst.entrySet().iterator();
                    private boolean   m_fFirst = true;
                    private Map.Entry m_entryNext;
                    private Map.Entry m_entryLast;
                    private boolean   m_fCurrent;
                    };
                }

            public int size()
                {
                int c = 0;
                for (Iterator iter = iterator(); iter.hasNext(); iter.next())
                    {
                    ++c;
                    }
                return c;
                }
            };
        }


    // ----- data members ---------------------------------------------------

    /**
    * The map that wins on lookup.
    */
    protected Map m_mapFirst;

    /**
    * The other map.
    */
    protected Map m_mapSecond;
    }
