// Stand-in for the outside cache library's
// com.tangosol.net.management.Registry (that library cannot be had): the
// cluster's registry of management beans.
package com.tangosol.net.management;

/**
* Registry registers MBeans under cluster-unique names.
*/
public interface Registry
    {
    /**
    * Turn a name such as "type=X" into a full, cluster-unique MBean name.
    *
    * @param sName  the name properties
    *
    * @return the full ObjectName string
    */
    public String ensureGlobalName(String sName);

    /**
    * Register an MBean, replacing one registered under the same name.
    *
    * @param sName  the full MBean name
    * @param oBean  the MBean
    */
    public void register(String sName, Object oBean);

    /**
    * Unregister an MBean, if registered.
    *
    * @param sName  the full MBean name
    */
    public void unregister(String sName);
    }
