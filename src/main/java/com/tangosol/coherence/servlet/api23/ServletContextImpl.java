package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.net.NamedCache;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletException;

/**
* The "coherenced" ServletContext. It forwards to the container's
* ServletContext, except for its version, which is the one the SessionHelper
* supports, and its attributes, which are kept in the cluster cache when the
* ServletContext is clustered and are dispatched to the SessionHelper's
* listeners. Names starting with "coherence-" stay in the container's
* ServletContext and are not enumerated. A name that the cluster cache does
* not hold is read from the container's ServletContext.
*/
public class ServletContextImpl
        implements ServletContext
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a ServletContextImpl.
    *
    * @param helper  the SessionHelper of the web application
    */
    public ServletContextImpl(SessionHelper helper)
        {
        m_helper = helper;
        }


    // ----- ServletContext interface ---------------------------------------

    /**
    * Return the "coherenced" version of the ServletContext for the
    * specified path if there is one, else the container's.
    *
    * @param sPath  the context path of the other web application
    *
    * @return the ServletContext, or null
    */
    public ServletContext getContext(String sPath)
        {
        ServletContext ctx        = getWrappedServletContext().getContext(sPath);
        ServletContext ctxWrapper = SessionHelper.getWrappedServletContext(ctx);
        return ctxWrapper == null ? ctx : ctxWrapper;
        }

    /**
    * {@inheritDoc}
    */
    public String getContextPath()
        {
        return getWrappedServletContext().getContextPath();
        }

    /**
    * Return the major version that the SessionHelper supports.
    *
    * @return the major version
    */
    public int getMajorVersion()
        {
        return m_helper.getServletContextMajorVersion();
        }

    /**
    * Return the minor version that the SessionHelper supports.
    *
    * @return the minor version
    */
    public int getMinorVersion()
        {
        return m_helper.getServletContextMinorVersion();
        }

    /**
    * {@inheritDoc}
    */
    public String getMimeType(String sFile)
        {
        return getWrappedServletContext().getMimeType(sFile);
        }

    /**
    * {@inheritDoc}
    */
    public Set getResourcePaths(String sPath)
        {
        return getWrappedServletContext().getResourcePaths(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public URL getResource(String sPath)
            throws MalformedURLException
        {
        return getWrappedServletContext().getResource(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public InputStream getResourceAsStream(String sPath)
        {
        return getWrappedServletContext().getResourceAsStream(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        return getWrappedServletContext().getRequestDispatcher(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        return getWrappedServletContext().getNamedDispatcher(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Servlet getServlet(String sName)
            throws ServletException
        {
        return getWrappedServletContext().getServlet(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getServlets()
        {
        return getWrappedServletContext().getServlets();
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getServletNames()
        {
        return getWrappedServletContext().getServletNames();
        }

    /**
    * {@inheritDoc}
    */
    public void log(String sMsg)
        {
        getWrappedServletContext().log(sMsg);
        }

    /**
    * {@inheritDoc}
    */
    public void log(Exception e, String sMsg)
        {
        getWrappedServletContext().log(e, sMsg);
        }

    /**
    * {@inheritDoc}
    */
    public void log(String sMsg, Throwable e)
        {
        getWrappedServletContext().log(sMsg, e);
        }

    /**
    * {@inheritDoc}
    */
    public String getRealPath(String sPath)
        {
        return getWrappedServletContext().getRealPath(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public String getServerInfo()
        {
        return getWrappedServletContext().getServerInfo();
        }

    /**
    * {@inheritDoc}
    */
    public String getInitParameter(String sName)
        {
        return getWrappedServletContext().getInitParameter(sName);
        }

    /**
    * Return the names of the init parameters, without the ones of the
    * session management module.
    *
    * @return an Enumeration of init parameter names
    */
    public Enumeration getInitParameterNames()
        {
        return filterNames(getWrappedServletContext().getInitParameterNames());
        }

    /**
    * Return the specified attribute: from the cluster cache if it holds the
    * name, else from the container's ServletContext.
    *
    * @param sName  the attribute name
    *
    * @return the attribute value, or null
    */
    public Object getAttribute(String sName)
        {
        NamedCache cache  = getAttributeCache(sName);
        Object     oValue = cache == null ? null : cache.get(sName);
        return oValue == null ? getWrappedServletContext().getAttribute(sName) : oValue;
        }

    /**
    * Return the names of the attributes of the container's ServletContext
    * and, when clustered, of the cluster cache, without the ones of the
    * session management module.
    *
    * @return an Enumeration of attribute names
    */
    public Enumeration getAttributeNames()
        {
        NamedCache cache = m_helper.getServletContextAttributeCache();
        Set        set   = new HashSet(Collections.list(getWrappedServletContext().getAttributeNames()));
        if (cache != null)
            {
            set.addAll(cache.keySet());
            }
        return filterNames(Collections.enumeration(set));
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
            return;
            }

        NamedCache cache = getAttributeCache(sName);
        Object     oOld;
        if (cache == null)
            {
            ServletContext ctx = getWrappedServletContext();
            oOld = ctx.getAttribute(sName);
            ctx.setAttribute(sName, oValue);
            }
        else
            {
            oOld = cache.put(sName, oValue);
            }

        m_helper.dispatchAttributeEvent(oOld == null ? SessionHelper.EVT_ADDED : SessionHelper.EVT_REPLACED,
                new ServletContextAttributeEvent(this, sName, oOld == null ? oValue : oOld));
        }

    /**
    * {@inheritDoc}
    */
    public void removeAttribute(String sName)
        {
        NamedCache cache = getAttributeCache(sName);
        Object     oOld;
        if (cache == null)
            {
            ServletContext ctx = getWrappedServletContext();
            oOld = ctx.getAttribute(sName);
            ctx.removeAttribute(sName);
            }
        else
            {
            oOld = cache.remove(sName);
            }

        if (oOld != null)
            {
            m_helper.dispatchAttributeEvent(SessionHelper.EVT_REMOVED,
                    new ServletContextAttributeEvent(this, sName, oOld));
            }
        }

    /**
    * {@inheritDoc}
    */
    public String getServletContextName()
        {
        return getWrappedServletContext().getServletContextName();
        }


    // ----- internal methods -----------------------------------------------

    /**
    * Return the container's ServletContext.
    *
    * @return the container's ServletContext
    */
    protected ServletContext getWrappedServletContext()
        {
        return m_helper.getWrappedServletContext();
        }

    /**
    * Return the cluster cache that holds the specified attribute.
    *
    * @param sName  the attribute name
    *
    * @return the cache, or null if the attribute is held by the
    *         container's ServletContext
    */
    protected NamedCache getAttributeCache(String sName)
        {
        return SessionHelper.NAME_FILTER.evaluate(sName)
                ? m_helper.getServletContextAttributeCache() : null;
        }

    /**
    * Remove the names of the session management module from the specified
    * names.
    *
    * @param enmr  the names
    *
    * @return an Enumeration of the names that SessionHelper.NAME_FILTER
    *         accepts
    */
    protected static Enumeration filterNames(Enumeration enmr)
        {
        List list = new ArrayList();
        while (enmr.hasMoreElements())
            {
            Object oName = enmr.nextElement();
            if (SessionHelper.NAME_FILTER.evaluate(oName))
                {
                list.add(oName);
                }
            }
        return Collections.enumeration(list);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;
    }
