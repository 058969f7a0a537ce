// Stand-in for the outside cache library's com.tangosol.util.Listeners (that
// library cannot be had): a thread-safe set of event listeners, kept in a
// copy-on-write set, so that a snapshot can be iterated without
// synchronization.
package com.tangosol.util;

import java.util.EventListener;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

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
    public void add(EventListener listener)
        {
        m_setListener.add(listener);
        }

    /**
    * Remove a listener if it is present.
    *
    * @param listener  the listener
    */
    public void remove(EventListener listener)
        {
        m_setListener.remove(listener);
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
        return m_setListener.contains(listener);
        }

    /**
    * Check whether there are no listeners.
    *
    * @return true if there are no listeners
    */
    public boolean isEmpty()
        {
        return m_setListener.isEmpty();
        }

    /**
    * Return a snapshot of the listeners in registration order.
    *
    * @return a new array of the listeners
    */
    public EventListener[] listeners()
        {
        return (EventListener[]) m_setListener.toArray(new EventListener[0]);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The listeners.
    */
    private final Set m_setListener = new CopyOnWriteArraySet();
    }
