// Stand-in for the outside cache library's com.tangosol.util.MapEvent (that
// library cannot be had): describes an insert, update or delete in a map and
// hands itself to the matching MapListener callback.
package com.tangosol.util;

import java.util.EventObject;
import java.util.Map;

/**
* MapEvent is a change to one entry of a map.
*/
public class MapEvent
        extends EventObject
    {
    // ----- constants ------------------------------------------------------

    /**
    * An entry was inserted.
    */
    public static final int ENTRY_INSERTED = 1;

    /**
    * An entry was updated.
    */
    public static final int ENTRY_UPDATED = 2;

    /**
    * An entry was deleted.
    */
    public static final int ENTRY_DELETED = 3;


    // ----- constructors ---------------------------------------------------

    /**
    * Construct a MapEvent.
    *
    * @param map  the map that changed (the event source)
    * @param nId  ENTRY_INSERTED, ENTRY_UPDATED or ENTRY_DELETED
    */
    public MapEvent(Map map, int nId)
        {
        super(map);
        m_nId = nId;
        }


    // ----- MapEvent methods -----------------------------------------------

    /**
    * Call the listener callback that matches the kind of change.
    *
    * @param listener  the listener
    */
    public void dispatch(MapListener listener)
        {
        switch (m_nId)
            {
            case ENTRY_INSERTED:
                listener.entryInserted(this);
                break;
            case ENTRY_UPDATED:
                listener.entryUpdated(this);
                break;
            case ENTRY_DELETED:
                listener.entryDeleted(this);
                break;
            }
        }


    // ----- data members ---------------------------------------------------

    /**
    * The kind of change.
    */
    private final int m_nId;
    }
