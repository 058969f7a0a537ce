// Stand-in for the outside cache library's com.tangosol.net.ServiceInfo (that
// library cannot be had): the type and the members of a service.
package com.tangosol.net;

import java.util.Set;

/**
* ServiceInfo describes a service.
*/
public interface ServiceInfo
    {
    /**
    * Return the type of the service, such as "DistributedCache",
    * "LocalCache" or "Invocation".
    *
    * @return the service type
    */
    public String getServiceType();

    /**
    * Return the members running the service.
    *
    * @return a new mutable Set of Member
    */
    public Set getServiceMembers();

    /**
    * Return the member running the service with the given id.
    *
    * @param nId  the member id
    *
    * @return the Member or null
    */
    public Member getServiceMember(int nId);

    /**
    * Return the member that has been running the service longest.
    *
    * @return the oldest Member
    */
    public Member getOldestMember();
    }
