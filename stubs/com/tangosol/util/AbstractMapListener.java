// Stand-in for the outside cache library's com.tangosol.util.AbstractMapListener
// (that library cannot be had): a MapListener whose callbacks do nothing, for
// subclasses that override only some of them.
package com.tangosol.util;

/**
* AbstractMapListener ignores every event.
*/
public class AbstractMapListener
        implements MapListener
    {
    /**
    * Ignore the insert.
    *
    * @param evt  the event
    */
    public void entryInserted(MapEvent evt)
        {
        }

    /**
    * Ignore the update.
    *
    * @param evt  the event
    */
    public void entryUpdated(MapEvent evt)
        {
        }

    /**
    * Ignore the delete.
    *
    * @param evt  the event
    */
    public void entryDeleted(MapEvent evt)
        {
        }
    }
