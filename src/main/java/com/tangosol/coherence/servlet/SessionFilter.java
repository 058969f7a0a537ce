package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;
import com.tangosol.util.Listeners;

import java.io.IOException;
import java.util.EventListener;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
* The SessionFilter is the entry point of the session management module: a
* web application declares it (mapped to every request) in its web.xml,
* together with the <tt>coherence-*</tt> context parameters, and its HTTP
* sessions are then kept in the cluster cache instead of the container's
* memory.
*/
public class SessionFilter
        extends Base
        implements Filter
    {
    // ----- Filter interface -----------------------------------------------

    /**
    * Ensure the SessionHelper of the web application and register this
    * filter with it.
    *
    * @param cfg  the filter configuration
    *
    * @throws ServletException if the module cannot be configured
    */
    public void init(FilterConfig cfg)
            throws ServletException
        {
        ServletContext ctx    = cfg.getServletContext();
        SessionHelper  helper = SessionHelper.ensureSessionHelper(ctx);
        synchronized (helper)
            {
            if (helper.getListeners().isEmpty())
                {
                helper.setListeners(instantiateListeners(
                        ctx.getInitParameter(SessionHelper.CTX_INIT_LISTENS)));
                }
            helper.filterInitialized();
            }
        m_helper = helper;
        }

    /**
    * Run the rest of the filter chain with the wrapped request and
    * response, within the request's session.
    *
    * @param req    the servlet request
    * @param resp   the servlet response
    * @param chain  the filter chain
    *
    * @throws ServletException if the chain fails
    * @throws IOException if an I/O error occurs
    */
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws ServletException, IOException
        {
        SessionHelper  helper = m_helper;
        RequestContext ctx    = helper.preService(req, resp);
        try
            {
            chain.doFilter(ctx.getServletRequest(), ctx.getServletResponse());
            }
        finally
            {
            helper.postService(ctx);
            }
        }

    /**
    * Unregister this filter; the module shuts down with the last one.
    */
    public void destroy()
        {
        SessionHelper helper = m_helper;
        if (helper != null)
            {
            m_helper = null;
            helper.filterDestroyed();
            }
        }


    // ----- internal -------------------------------------------------------

    /**
    * Instantiate the event listeners named by the
    * <tt>coherence-eventlisteners</tt> context parameter: class names,
    * separated by commas or white space.
    *
    * @param sClasses  the context parameter value, or null
    *
    * @return the listeners
    *
    * @throws ServletException if a listener cannot be instantiated
    */
    protected Listeners instantiateListeners(String sClasses)
            throws ServletException
        {
        Listeners listeners = new Listeners();
        if (sClasses != null)
            {
            for (StringTokenizer tokens = new StringTokenizer(sClasses, ", \t\r\n");
                    tokens.hasMoreTokens(); )
                {
                String sClass = tokens.nextToken();
                try
                    {
                    listeners.add((EventListener) Class.forName(sClass, true,
                            Thread.currentThread().getContextClassLoader()).newInstance());
                    }
                catch (Exception e)
                    {
                    throw new ServletException("Unable to instantiate the event listener \""
                            + sClass + "\" named by " + SessionHelper.CTX_INIT_LISTENS, e);
                    }
                }
            }
        return listeners;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;
    }
