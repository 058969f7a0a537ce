// Stand-in for the outside cache library's com.tangosol.net.MemberEvent (that
// library cannot be had): tells a MemberListener which member of a service
// joined or left.
package com.tangosol.net;

import java.util.EventObject;

/**
* MemberEvent is about one member of a service.
*/
public class MemberEvent
        extends EventObject
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a MemberEvent.
    *
    * @param service  the service (the event source)
    * @param member   the member the event is about
    */
    public MemberEvent(Service service, Member member)
        {
        super(service);
        m_member = member;
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return whether the event is about the local member.
    *
    * @return true if the member is this JVM's member
    */
    public boolean isLocal()
        {
        return m_member.equals(((Service) getSource()).getCluster().getLocalMember());
        }


    // ----- data members ---------------------------------------------------

    /**
    * The member the event is about.
    */
    private final Member m_member;
    }
