// Stand-in for the outside cache library's com.tangosol.net.MemberListener
// (that library cannot be had): callbacks for members of a service.
package com.tangosol.net;

import java.util.EventListener;

/**
* MemberListener hears about members joining and leaving a service.
*/
public interface MemberListener
        extends EventListener
    {
    /**
    * A member joined the service.
    *
    * @param evt  the event
    */
    public void memberJoined(MemberEvent evt);

    /**
    * A member is leaving the service.
    *
    * @param evt  the event
    */
    public void memberLeaving(MemberEvent evt);

    /**
    * A member left the service.
    *
    * @param evt  the event
    */
    public void memberLeft(MemberEvent evt);
    }
