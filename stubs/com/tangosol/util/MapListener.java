// Stand-in for the outside cache library's com.tangosol.util.MapListener (that
// library cannot be had): receives insert, update and delete events of a map.
package com.tangosol.util;

import java.util.EventListener;

/**
* MapListener is told about changes to a map.
*/
public interface MapListener
        extends EventListener
    {
    /**
    * An entry was inserted.
    *
    * @param evt  the event
    */
    public void entryInserted(MapEvent evt);

    /**
    * An entry was updated.
    *
    * @param evt  the event
    */
    public void entryUpdated(MapEvent evt);

    /**
    * An entry was deleted.
    *
    * @param evt  the event
    */
    public void entryDeleted(MapEvent evt);
    }
