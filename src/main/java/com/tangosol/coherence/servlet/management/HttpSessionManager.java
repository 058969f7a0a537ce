package com.tangosol.coherence.servlet.management;

import com.tangosol.coherence.servlet.AbstractHttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;

/**
* The HttpSessionManager is the JMX bean that the SessionHelper registers for
* its web application; it exposes the statistics of the session collection.
*/
public class HttpSessionManager
        implements HttpSessionManagerMBean
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpSessionManager.
    *
    * @param helper  the SessionHelper of the web application
    */
    public HttpSessionManager(SessionHelper helper)
        {
        m_helper = helper;
        }


    // ----- HttpSessionManagerMBean interface ------------------------------

    /**
    * {@inheritDoc}
    */
    public int getAverageModelLifetime()
        {
        return getCollection().getAverageModelLifetime();
        }

    /**
    * {@inheritDoc}
    */
    public int getAverageModelSize()
        {
        return getCollection().getAverageModelSize();
        }

    /**
    * {@inheritDoc}
    */
    public int getMaxModelSize()
        {
        return getCollection().getMaxModelSize();
        }

    /**
    * {@inheritDoc}
    */
    public int getMinModelSize()
        {
        return getCollection().getMinModelSize();
        }

    /**
    * {@inheritDoc}
    */
    public int getModelDeaths()
        {
        return getCollection().getModelDeaths();
        }

    /**
    * {@inheritDoc}
    */
    public int getModelUpdates()
        {
        return getCollection().getModelUpdates();
        }

    /**
    * {@inheritDoc}
    */
    public void resetStatistics()
        {
        getCollection().resetStatistics();
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Return a description of this bean.
    *
    * @return a description
    */
    public String toString()
        {
        return "HttpSessionManager";
        }


    // ----- internal -------------------------------------------------------

    /**
    * Return the session collection of the web application.
    *
    * @return the session collection
    */
    protected AbstractHttpSessionCollection getCollection()
        {
        return (AbstractHttpSessionCollection) m_helper.getHttpSessionCollection();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;
    }
