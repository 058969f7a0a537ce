package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionModel;
import com.tangosol.coherence.servlet.SessionHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
* The HttpSession of the session management module. It holds only the
* session id; its state is the HttpSessionModel that the session collection
* keeps, which the calling thread must own.
*/
public class HttpSessionImpl
        implements HttpSession
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a new session; its model is created by the session collection
    * and entered once by the calling thread.
    *
    * @param helper      the SessionHelper of the web application
    * @param collection  the session collection
    */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection collection)
        {
        m_helper     = helper;
        m_collection = collection;
        m_sId        = collection.create(this).getId();
        }

    /**
    * Construct the session object for an existing session id.
    *
    * @param helper      the SessionHelper of the web application
    * @param collection  the session collection
    * @param sId         the session id
    */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection collection, String sId)
        {
        m_helper     = helper;
        m_collection = collection;
        m_sId        = sId;
        }


    // ----- HttpSession interface ------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object getAttribute(String sName)
        {
        return getModel().getAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getAttributeNames()
        {
        return Collections.enumeration(Arrays.asList(getModel().getAttributeNameArray()));
        }

    /**
    * {@inheritDoc}
    */
    public long getCreationTime()
        {
        return getModel().getCreationTime();
        }

    /**
    * {@inheritDoc}
    */
    public String getId()
        {
        return m_sId;
        }

    /**
    * {@inheritDoc}
    */
    public long getLastAccessedTime()
        {
        return getModel().getLastAccessedTime();
        }

    /**
    * {@inheritDoc}
    */
    public int getMaxInactiveInterval()
        {
        return getModel().getMaxInactiveInterval();
        }

    /**
    * Return the "coherenced" ServletContext.
    *
    * @return the ServletContext
    */
    public ServletContext getServletContext()
        {
        return m_helper.getServletContext();
        }

    /**
    * Return the HttpSessionContext if session context support is enabled.
    *
    * @return the HttpSessionContext, or null
    */
    public HttpSessionContext getSessionContext()
        {
        SessionHelper helper = m_helper;
        return helper.isSessionContextEnabled() ? helper.getHttpSessionContext() : null;
        }

    /**
    * {@inheritDoc}
    */
    public Object getValue(String sName)
        {
        return getAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public String[] getValueNames()
        {
        return getModel().getAttributeNameArray();
        }

    /**
    * Invalidate the session by destroying it in the session collection.
    *
    * @throws java.util.ConcurrentModificationException if the session was
    *         changed by another member
    */
    public void invalidate()
        {
        getModel();
        m_collection.destroy(m_sId);
        }

    /**
    * {@inheritDoc}
    */
    public boolean isNew()
        {
        return getModel().isNew();
        }

    /**
    * {@inheritDoc}
    */
    public void putValue(String sName, Object oValue)
        {
        setAttribute(sName, oValue);
        }

    /**
    * {@inheritDoc}
    */
    public void removeAttribute(String sName)
        {
        getModel().removeAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public void removeValue(String sName)
        {
        removeAttribute(sName);
        }

    /**
    * Bind the value to the specified name; a null value removes the
    * attribute.
    *
    * @param sName   the attribute name
    * @param oValue  the attribute value, or null
    */
    public void setAttribute(String sName, Object oValue)
        {
        if (oValue == null)
            {
            removeAttribute(sName);
            }
        else
            {
            getModel().setAttribute(sName, oValue);
            }
        }

    /**
    * {@inheritDoc}
    */
    public void setMaxInactiveInterval(int cSeconds)
        {
        getModel().setMaxInactiveInterval(cSeconds);
        }


    // ----- internal methods -----------------------------------------------

    /**
    * Return the model of the session, activated with this session object.
    *
    * @return the model
    *
    * @throws IllegalStateException if the calling thread does not own the
    *         session or the session no longer exists
    */
    protected HttpSessionModel getModel()
        {
        HttpSessionCollection collection = m_collection;
        String                sId        = m_sId;
        HttpSessionModel      model      = collection.get(sId);
        if (model == null)
            {
            throw new IllegalStateException("session " + sId + " is not valid/owned");
            }
        if (!collection.isActive(sId))
            {
            // a model read from the cluster cache is passivated
            collection.activate(sId, this);
            }
        return model;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;

    /**
    * The session collection.
    */
    private HttpSessionCollection m_collection;

    /**
    * The session id.
    */
    private String m_sId;
    }
