/*
 * Pairs a WebLogic WebAppServletContext, which is handed to the delegate base class, with a
 * separate ServletContext kept in a field. Every ServletContext method overridden here, plus
 * hashCode, equals and toString, reads that field through getCoherenceContext and forwards the
 * call to it. So once constructed, attributes, init parameters, dispatchers, resources and logging
 * are served by the second context, not the WebLogic one. The weblogic103 DefaultFactory builds
 * this proxy only when its wrapped context is a WebAppServletContext, and it falls back to the
 * plain Coherence context if construction throws.
 */
package com.tangosol.coherence.servlet.weblogic103;

import com.tangosol.util.Base;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import weblogic.servlet.internal.CoherenceWebAppServletContextDelegate;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * The WebAppServletContextProxy is a WebLogic WebAppServletContext delegate
 * that forwards the ServletContext calls to the Coherence ServletContext.
 */
public class WebAppServletContextProxy
        extends CoherenceWebAppServletContextDelegate
    {
    /**
     * Construct a WebAppServletContextProxy.
     *
     * @param ctxWebLogic  the underlying WebAppServletContext
     * @param ctxCoherence the Coherence ServletContext
     */
    public WebAppServletContextProxy(WebAppServletContext ctxWebLogic,
                ServletContext ctxCoherence)
        {
        // Java requires the superclass call to come first. The WebLogic context goes only to the
        // base class, and no method in this class reads it back.
        super(ctxWebLogic);

        // The value is stored without a null check. If it is null, every forwarded method below
        // throws NullPointerException on its first call.
        m_ctxCoherence = ctxCoherence;
        }


    // ----- ServletContext interface -------------------------------------

    /**
     * {@inheritDoc}
     */
    public Object getAttribute(String sName)
        {
        // Attribute reads, names, removal and writes (see removeAttribute and setAttribute) all go
        // to the same target, so a value set through the proxy is read back from that target.
        return getCoherenceContext().getAttribute(sName);
        }

    /**
     * {@inheritDoc}
     */
    public Enumeration getAttributeNames()
        {
        return getCoherenceContext().getAttributeNames();
        }

    /**
     * {@inheritDoc}
     */
    public ServletContext getContext(String sUriPath)
        {
        return getCoherenceContext().getContext(sUriPath);
        }

    /**
     * {@inheritDoc}
     */
    public String getInitParameter(String sName)
        {
        return getCoherenceContext().getInitParameter(sName);
        }

    /**
     * {@inheritDoc}
     */
    public Enumeration getInitParameterNames()
        {
        return getCoherenceContext().getInitParameterNames();
        }

    /**
     * {@inheritDoc}
     */
    public int getMajorVersion()
        {
        return getCoherenceContext().getMajorVersion();
        }

    /**
     * {@inheritDoc}
     */
    public String getMimeType(String sFile)
        {
        return getCoherenceContext().getMimeType(sFile);
        }

    /**
     * {@inheritDoc}
     */
    public int getMinorVersion()
        {
        return getCoherenceContext().getMinorVersion();
        }

    /**
     * {@inheritDoc}
     */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        return getCoherenceContext().getNamedDispatcher(sName);
        }

    /**
     * {@inheritDoc}
     */
    public String getRealPath(String sPath)
        {
        return getCoherenceContext().getRealPath(sPath);
        }

    /**
     * {@inheritDoc}
     */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        return getCoherenceContext().getRequestDispatcher(sPath);
        }

    /**
     * {@inheritDoc}
     */
    public URL getResource(String sPath)
        {
        // ServletContext.getResource declares MalformedURLException, but this override declares no
        // checked exception, so the exception is caught and rethrown unchecked.
        try
            {
            return getCoherenceContext().getResource(sPath);
            }
        catch (MalformedURLException e)
            {
            // Base.ensureRuntimeException converts the checked exception so it can pass through
            // the override's signature.
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * {@inheritDoc}
     */
    public InputStream getResourceAsStream(String sPath)
        {
        return getCoherenceContext().getResourceAsStream(sPath);
        }

    /**
     * {@inheritDoc}
     */
    public Set getResourcePaths(String sPath)
        {
        return getCoherenceContext().getResourcePaths(sPath);
        }

    /**
     * {@inheritDoc}
     */
    public String getServerInfo()
        {
        return getCoherenceContext().getServerInfo();
        }

    /**
     * {@inheritDoc}
     */
    public Servlet getServlet(String sName)
        {
        // The same unchecked conversion as in getResource applies here, this time for the
        // ServletException declared by ServletContext.getServlet.
        try
            {
            return getCoherenceContext().getServlet(sName);
            }
        catch (ServletException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * {@inheritDoc}
     */
    public String getServletContextName()
        {
        return getCoherenceContext().getServletContextName();
        }

    /**
     * {@inheritDoc}
     */
    public Enumeration getServletNames()
        {
        return getCoherenceContext().getServletNames();
        }

    /**
     * {@inheritDoc}
     */
    public Enumeration getServlets()
        {
        return getCoherenceContext().getServlets();
        }

    /**
     * {@inheritDoc}
     */
    public void log(String sMsg)
        {
        // All three log overloads write through the target context rather than through WebLogic's
        // context.
        getCoherenceContext().log(sMsg);
        }

    /**
     * {@inheritDoc}
     */
    public void log(Exception e, String sMsg)
        {
        getCoherenceContext().log(e, sMsg);
        }

    /**
     * {@inheritDoc}
     */
    public void log(String sMsg, Throwable e)
        {
        getCoherenceContext().log(sMsg, e);
        }

    /**
     * {@inheritDoc}
     */
    public void removeAttribute(String sName)
        {
        getCoherenceContext().removeAttribute(sName);
        }

    /**
     * {@inheritDoc}
     */
    public void setAttribute(String sName,
                             Object  oValue)
        {
        getCoherenceContext().setAttribute(sName, oValue);
        }

    /**
     * {@inheritDoc}
     */
    public String getContextPath()
        {
        return getCoherenceContext().getContextPath();
        }


    // -----  Object methods ------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        // The hash comes from the target context, which keeps it consistent with equals. Two
        // proxies that wrap equal targets hash alike, whatever WebLogic context they carry.
        return getCoherenceContext().hashCode();
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        // Only another proxy can be equal, and only when the two targets are equal. The WebLogic
        // contexts passed to super play no part in the test.
        return o instanceof WebAppServletContextProxy &&
                getCoherenceContext().equals(((WebAppServletContextProxy) o).getCoherenceContext());
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "WebAppServletContextProxy (10.3) for " + getCoherenceContext();
        }


    // ----- internals -----------------------------------------------------

    /**
     * Returns the Coherence version of the WebAppServletContext.
     *
     * @return the ServletContext to be used by Coherence
     */
    protected ServletContext getCoherenceContext()
        {
        // Each forwarded method reaches the target only through this accessor, so a subclass that
        // overrides it redirects every call at once.
        return m_ctxCoherence;
        }


    // ----- data members --------------------------------------------------

    /**
     * The Coherence version of the WebAppServletContext.
     */
    private ServletContext m_ctxCoherence;
    }
