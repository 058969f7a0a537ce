// Stand-in for the management of the outside cache library (that library
// cannot be had): a Registry over the JVM's platform MBean server.
package com.tangosol.net.management;

import com.tangosol.util.Base;

import java.lang.management.ManagementFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
* PlatformRegistry registers MBeans with the platform MBean server, in the
* "Coherence" domain, with the member id as "nodeId".
*/
public class PlatformRegistry
        implements Registry
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct the registry of a member.
    *
    * @param nMemberId  the id of the local member
    */
    public PlatformRegistry(int nMemberId)
        {
        m_nMemberId = nMemberId;
        }


    // ----- Registry interface ---------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String ensureGlobalName(String sName)
        {
        return DOMAIN + ':' + sName + ",nodeId=" + m_nMemberId;
        }

    /**
    * {@inheritDoc}
    */
    public void register(String sName, Object oBean)
        {
        unregister(sName);
        try
            {
            ManagementFactory.getPlatformMBeanServer().registerMBean(oBean, new ObjectName(sName));
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e, "Failed to register " + sName);
            }
        }

    /**
    * {@inheritDoc}
    */
    public void unregister(String sName)
        {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try
            {
            ObjectName name = new ObjectName(sName);
            if (server.isRegistered(name))
                {
                server.unregisterMBean(name);
                }
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e, "Failed to unregister " + sName);
            }
        }


    // ----- constants and data members -------------------------------------

    /**
    * The MBean domain.
    */
    private static final String DOMAIN = "Coherence";

    /**
    * The id of the local member.
    */
    private final int m_nMemberId;
    }
