// Stand-in for the cluster of the outside cache library (that library cannot
// be had): a cluster of this one JVM, which runs the services by name.
package com.tangosol.net;

import com.tangosol.net.management.PlatformRegistry;
import com.tangosol.net.management.Registry;
import com.tangosol.util.Base;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* LocalCluster is the single-member cluster and the registry of its services.
*/
class LocalCluster
        implements Cluster
    {
    // ----- Cluster interface ----------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Member getLocalMember()
        {
        return m_member;
        }

    /**
    * {@inheritDoc}
    */
    public long getTimeMillis()
        {
        return Base.getSafeTimeMillis();
        }

    /**
    * {@inheritDoc}
    */
    public Registry getManagement()
        {
        return m_registry;
        }


    // ----- services -------------------------------------------------------

    /**
    * Return the running service of the name, starting it if needed.
    *
    * @param sName  the service name
    * @param sType  the service type to start
    *
    * @return the service
    */
    synchronized SimpleService ensureService(String sName, String sType)
        {
        SimpleService service = (SimpleService) m_mapServices.get(sName);
        if (service == null)
            {
            service = sType.equals(PartitionedService.TYPE) ? new PartitionedService(sName)
                    : sType.equals(LocalCacheService.TYPE)  ? (SimpleService) new LocalCacheService(sName)
                    : new SimpleInvocationService(sName);
            m_mapServices.put(sName, service);
            }
        return service;
        }

    /**
    * Stop every service.
    */
    synchronized void shutdown()
        {
        for (Iterator iter = m_mapServices.values().iterator(); iter.hasNext(); )
            {
            ((SimpleService) iter.next()).shutdown();
            }
        m_mapServices.clear();
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Describe the cluster.
    *
    * @return the members and services
    */
    public synchronized String toString()
        {
        return "Cluster(Members=[" + m_member + "], Services=" + m_mapServices.keySet() + ')';
        }


    // ----- data members ---------------------------------------------------

    /**
    * The only member.
    */
    private final Member m_member = new SimpleMember(1, ManagementFactory.getRuntimeMXBean().getName());

    /**
    * The registry over the platform MBean server.
    */
    private final Registry m_registry = new PlatformRegistry(m_member.getId());

    /**
    * The running services by name.
    */
    private final Map m_mapServices = new HashMap();
    }
