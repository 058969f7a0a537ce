package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
* Default factory class for Servlet 2.3 containers: it creates the
* SessionHelper and its cooperating objects.
*
* @see SessionHelper#ensureSessionHelper(ServletContext)
*/
public class DefaultFactory
        extends Base
        implements SessionHelper.Factory
    {
    // ----- SessionHelper.Factory interface --------------------------------

    /**
    * {@inheritDoc}
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        azzert(ctx != null);
        azzert(getServletContext() == null && getSessionHelper() == null);

        SessionHelper helper = new SessionHelper(this, ctx);
        setServletContext(ctx);
        setSessionHelper(helper);
        return helper;
        }

    /**
    * {@inheritDoc}
    */
    public ServletContext instantiateServletContext()
        {
        return new ServletContextImpl(getSessionHelper());
        }

    /**
    * {@inheritDoc}
    */
    public HttpSessionContext instantiateHttpSessionContext()
        {
        return new HttpSessionContextImpl(getSessionHelper());
        }

    /**
    * {@inheritDoc}
    */
    public FilterConfig instantiateFilterConfig(FilterConfig cfg)
        {
        return new FilterConfigImpl(getSessionHelper(), cfg);
        }

    /**
    * {@inheritDoc}
    */
    public ServletConfig instantiateServletConfig(ServletConfig cfg)
        {
        return new ServletConfigImpl(getSessionHelper(), cfg);
        }

    /**
    * {@inheritDoc}
    */
    public HttpServletRequest instantiateHttpServletRequest(
            HttpServletRequest req, HttpServletResponse res, String sId,
            boolean fCook, boolean fUrl)
        {
        return new HttpServletRequestImpl(getSessionHelper(), req, res, sId, fCook, fUrl);
        }

    /**
    * {@inheritDoc}
    */
    public HttpServletResponse instantiateHttpServletResponse(
            HttpServletRequest req, HttpServletResponse resp)
        {
        return new HttpServletResponseImpl(getSessionHelper(), req, resp);
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession instantiateHttpSession(HttpSessionCollection collection)
        {
        return new HttpSessionImpl(getSessionHelper(), collection);
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession instantiateHttpSession(HttpSessionCollection collection, String sId)
        {
        return new HttpSessionImpl(getSessionHelper(), collection, sId);
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the container's ServletContext (not the "coherenced" one).
    *
    * @return the container's ServletContext, or null before the
    *         SessionHelper is instantiated
    */
    public ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * Specify the container's ServletContext.
    *
    * @param ctx  the container's ServletContext
    */
    public void setServletContext(ServletContext ctx)
        {
        m_ctx = ctx;
        }

    /**
    * Return the SessionHelper that this factory created.
    *
    * @return the SessionHelper, or null before it is instantiated
    */
    public SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Specify the SessionHelper that this factory created.
    *
    * @param helper  the SessionHelper
    */
    public void setSessionHelper(SessionHelper helper)
        {
        m_helper = helper;
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Return a description of this DefaultFactory.
    *
    * @return a description
    */
    public String toString()
        {
        return "DefaultFactory (Servlet 2.3)\n"
                + indentString(getDescription(), "  ");
        }

    /**
    * Return a textual description of the factory's state. The SessionHelper
    * is named only by its class, because its own description prints this
    * factory.
    *
    * @return a textual description
    */
    protected String getDescription()
        {
        SessionHelper helper = getSessionHelper();
        return "ServletContext=" + getServletContext()
                + "\nSessionHelper=" + (helper == null ? null : helper.getClass().getName());
        }


    // ----- data members ---------------------------------------------------

    /**
    * The container's ServletContext.
    */
    private ServletContext m_ctx;

    /**
    * The SessionHelper.
    */
    private SessionHelper m_helper;
    }
