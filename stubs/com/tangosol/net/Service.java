// Stand-in for the outside cache library's com.tangosol.net.Service (that
// library cannot be had): the common view of a clustered service of this
// single-member cluster.
package com.tangosol.net;

/**
* Service is a named service running on the cluster.
*/
public interface Service
    {
    /**
    * Return the information about the service.
    *
    * @return the ServiceInfo
    */
    public ServiceInfo getInfo();

    /**
    * Return the cluster the service runs on.
    *
    * @return the Cluster
    */
    public Cluster getCluster();

    /**
    * Return the object stored with setUserContext, shared by every user of
    * the service in this JVM.
    *
    * @return the user context or null
    */
    public Object getUserContext();

    /**
    * Store an object with the service.
    *
    * @param oCtx  the user context
    */
    public void setUserContext(Object oCtx);

    /**
    * Return whether the service is running.
    *
    * @return true until the service is shut down
    */
    public boolean isRunning();

    /**
    * Set the class loader the service threads use.
    *
    * @param loader  the context class loader
    */
    public void setContextClassLoader(ClassLoader loader);

    /**
    * Register a listener for members joining and leaving the service.
    *
    * @param listener  the listener
    */
    public void addMemberListener(MemberListener listener);

    /**
    * Unregister a listener registered with addMemberListener.
    *
    * @param listener  the listener
    */
    public void removeMemberListener(MemberListener listener);
    }
