// Stand-in for the outside cache library's com.tangosol.net.Member (that
// library cannot be had): a member of the cluster, equal to every other
// Member object with the same id (so usable as a cache key).
package com.tangosol.net;

import java.io.Serializable;

/**
* Member identifies a cluster member; equals and hashCode are by id.
*/
public interface Member
        extends Serializable
    {
    /**
    * Return the id of the member, unique in the cluster.
    *
    * @return the member id
    */
    public int getId();
    }
