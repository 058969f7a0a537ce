// Stand-in for the outside cache library's com.tangosol.net.Cluster (that
// library cannot be had): the cluster, here of this one JVM.
package com.tangosol.net;

import com.tangosol.net.management.Registry;

/**
* Cluster is the cluster this JVM belongs to.
*/
public interface Cluster
    {
    /**
    * Return this JVM's member.
    *
    * @return the local Member
    */
    public Member getLocalMember();

    /**
    * Return the cluster time.
    *
    * @return the cluster time in epoch milliseconds
    */
    public long getTimeMillis();

    /**
    * Return the management registry.
    *
    * @return the Registry, or null if management is not available
    */
    public Registry getManagement();
    }
