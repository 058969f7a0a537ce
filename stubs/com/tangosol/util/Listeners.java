// Stand-in for the outside cache library's com.tangosol.util.Listeners (that
// library cannot be had): a thread-safe set of event listeners kept as an
// array, so that a snapshot can be iterated without synchronization.
package com.tangosol.util;

import java.util.EventListener;

/**
* Listeners holds listeners in registration order, each at most once.
*/
public class Listeners
    {
    // ----- Listeners methods ----------------------------------------------

    /**
    * Add a listener unless it is already present.
    *
    * @param listener  the listener
    */
    public synchronized void add(EventListener listener)
        {
        if (!contains(listener))
            {
            EventListener[] aOld = m_aListener;
            EventListener[] aNew = new EventListener[aOld.length + 1];
            System.arraycopy(aOld, 0, aNew, 0, aOld.length);
            aNew[aOld.length] = listener;
            m_aListener = aNew;
            }
        }

    /**
    * Remove a listener if it is present.
    *
    * @param listener  the listener
    */
    public synchronized void remove(EventListener listener)
        {
        EventListener[] aOld = m_aListener;
        for (int i = 0; i < aOld.length; ++i)
            {
            if (aOld[i].equals(listener))
                {
                EventListener[] aNew = new EventListener[aOld.length - 1];
                System.arraycopy(aOld, 0, aNew, 0, i);
                System.arraycopy(aOld, i + 1, aNew, i, aNew.length - i);
                m_aListener = aNew;
                return;
                }
            }
        }

    /**
    * Check whether a listener is present.
    *
    * @param listener  the listener
    *
    * @return true if the listener is present
    */
    public boolean contains(EventListener listener)
        {
        EventListener[] aListener = m_aListener;
        for (int i = 0; i < aListener.length; ++i)
            {
            if (aListener[i].equals(listener))
                {
                return true;
                }
            }
        return false;
        }

    /**
    * Check whether there are no listeners.
    *
    * @return true if there are no listeners
    */
    public boolean isEmpty()
        {
        return m_aListener.length == 0;
        }

    /**
    * Return a snapshot of the listeners in registration order.
    *
    * @return a new array of the listeners
    */
    public EventListener[] listeners()
        {
        return (EventListener[]) m_aListener.clone();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The listeners; replaced, never changed, on add and remove.
    */
    private volatile EventListener[] m_aListener = new EventListener[0];
    }
