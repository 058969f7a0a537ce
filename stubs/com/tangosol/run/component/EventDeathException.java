// Stand-in for the outside cache library's com.tangosol.run.component.EventDeathException
// (that library cannot be had): thrown by an event listener to stop the
// notification of further listeners.
package com.tangosol.run.component;

/**
* EventDeathException ends the dispatch of an event.
*/
public class EventDeathException
        extends RuntimeException
    {
    }
