// Stand-in for the services of the outside cache library (that library cannot
// be had): the base of the services of the single-member cluster; a service
// is its own ServiceInfo.
package com.tangosol.net;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
* SimpleService is a named service running on the local member.
*/
abstract class SimpleService
        implements Service, ServiceInfo
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a running service.
    *
    * @param sName  the service name
    * @param sType  the service type
    */
    SimpleService(String sName, String sType)
        {
        m_sName = sName;
        m_sType = sType;
        }


    // ----- Service interface ----------------------------------------------

    /**
    * {@inheritDoc}
    */
    public ServiceInfo getInfo()
        {
        return this;
        }

    /**
    * {@inheritDoc}
    */
    public Cluster getCluster()
        {
        return CacheFactory.getCluster();
        }

    /**
    * {@inheritDoc}
    */
    public Object getUserContext()
        {
        return m_oUserContext;
        }

    /**
    * {@inheritDoc}
    */
    public void setUserContext(Object oCtx)
        {
        m_oUserContext = oCtx;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRunning()
        {
        return m_fRunning;
        }

    /**
    * {@inheritDoc}
    */
    public void setContextClassLoader(ClassLoader loader)
        {
        m_loader = loader;
        }

    /**
    * {@inheritDoc}
    */
    public void addMemberListener(MemberListener listener)
        {
        m_listListeners.add(listener);
        }

    /**
    * {@inheritDoc}
    */
    public void removeMemberListener(MemberListener listener)
        {
        m_listListeners.remove(listener);
        }


    // ----- ServiceInfo interface ------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getServiceType()
        {
        return m_sType;
        }

    /**
    * {@inheritDoc}
    */
    public Set getServiceMembers()
        {
        // Only the local member is returned, since this stub's cluster has one member. Real
        // Coherence gives one Member for each member that has joined the service, so code that
        // counts or walks the members sees exactly one here.
        Set setMembers = new HashSet();
        setMembers.add(getCluster().getLocalMember());
        return setMembers;
        }

    /**
    * {@inheritDoc}
    */
    public Member getServiceMember(int nId)
        {
        Member member = getCluster().getLocalMember();
        return member.getId() == nId ? member : null;
        }

    /**
    * {@inheritDoc}
    */
    public Member getOldestMember()
        {
        return getCluster().getLocalMember();
        }


    // ----- internal -------------------------------------------------------

    /**
    * Return a new reference to the cache of the name.
    *
    * @param sName  the cache name
    *
    * @return the NamedCache
    */
    NamedCache ensureCache(String sName)
        {
        throw new UnsupportedOperationException("The service \"" + m_sName + "\" holds no caches");
        }

    /**
    * Return the class loader set with setContextClassLoader.
    *
    * @return the class loader or null
    */
    ClassLoader getContextClassLoader()
        {
        return m_loader;
        }

    /**
    * Stop the service, dropping its caches, and tell the member listeners
    * that the local member leaves it.
    */
    void shutdown()
        {
        synchronized (this)
            {
            m_fRunning = false;
            m_mapCaches.clear();
            }

        MemberEvent evt = new MemberEvent(this, getCluster().getLocalMember());
        for (Iterator iter = m_listListeners.iterator(); iter.hasNext(); )
            {
            MemberListener listener = (MemberListener) iter.next();
            listener.memberLeaving(evt);
            listener.memberLeft(evt);
            }
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Describe the service.
    *
    * @return the name and type
    */
    public String toString()
        {
        return getClass().getSimpleName() + "(Name=" + m_sName + ", Type=" + m_sType
                + ", Running=" + m_fRunning + ')';
        }


    // ----- data members ---------------------------------------------------

    /**
    * The service name.
    */
    protected final String m_sName;

    /**
    * The service type.
    */
    private final String m_sType;

    /**
    * The cache storage of a cache service, by cache name.
    */
    protected final Map m_mapCaches = new HashMap();

    /**
    * The user context.
    */
    private volatile Object m_oUserContext;

    /**
    * The context class loader for the service threads.
    */
    private volatile ClassLoader m_loader;

    /**
    * Whether the service runs.
    */
    private volatile boolean m_fRunning = true;

    /**
    * The member listeners.
    */
    private final List m_listListeners = new CopyOnWriteArrayList();
    }
