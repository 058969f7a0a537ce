package com.tangosol.coherence.servlet.weblogic103;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.weblogic81.CookieHelper;

import javax.servlet.ServletContext;

import weblogic.servlet.internal.WebAppServletContext;

/**
 * Default factory class to be used by the <tt>SessionFilter</tt> when running
 * under Oracle WebLogic v10.3.
 *
 * @see SessionFilter
 */
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api25.DefaultFactory
    {
    // ----- factory methods -----------------------------------------------

    /**
     * Instantiate the Oracle WebLogic specific CookieHelper implementation.
     *
     * @return a SessionHelper that works with the Oracle WebLogic session technology
     */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        azzert(ctx != null);
        // One helper per factory. getCookieHelper casts, so a helper of another type set earlier
        // would throw ClassCastException here before the assertion is checked.
        azzert(getServletContext() == null && getCookieHelper() == null);

        CookieHelper helper = new CookieHelper(this, ctx);

        setServletContext(ctx);
        setCookieHelper(helper);

        return helper;
        }

    /**
     * Return a wrapper ServletContext instance.
     *
     * @return a ServletContext implementation
     */
    public ServletContext instantiateServletContext()
        {
        // This is the container's context recorded by instantiateSessionHelper. If it is null or
        // not WebLogic's own class, the plain Coherence context is returned.
        ServletContext ctxWrapped = getServletContext();
        ServletContext ctxCoherence = super.instantiateServletContext();

        ServletContext ctxResult = ctxCoherence;
        if (ctxWrapped instanceof WebAppServletContext)
            {
            try
                {
                ctxResult = new WebAppServletContextProxy((WebAppServletContext) ctxWrapped,
                        ctxCoherence);
                }
            catch (Throwable e)
                {
                // Any Throwable, Errors included, is logged and the Coherence context is used
                // instead, so a failed proxy never stops the factory.
                err("An exception occurred instantiating a Weblogic WebAppServletContext proxy:");
                err(e);
                err("(Using the default Coherence ServletContext instead.)");
                }
            }

        return ctxResult;
        }

    /**
     * Return a description of this DefaultFactory.
     *
     * @return a description
     */
    public String toString()
        {
        return "DefaultFactory (WebLogic 10.0)\n"
               + indentString(getDescription(), "  ");
        }

    /**
     * The cast holds because setCookieHelper is the only setter used in this class.
     */
    protected CookieHelper getCookieHelper()
        {
        return (CookieHelper) getSessionHelper();
        }

    protected void setCookieHelper(CookieHelper helper)
        {
        setSessionHelper(helper);
        }
    }
