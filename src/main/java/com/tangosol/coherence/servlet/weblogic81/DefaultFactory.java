package com.tangosol.coherence.servlet.weblogic81;

import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.ServletContext;

/**
 * Default factory class to be used by the <tt>SessionFilter</tt> when running
 * under Oracle WebLogic v8.1.
 *
 * @see SessionFilter
 */
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api23.DefaultFactory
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
        // throws ClassCastException here.
        azzert(getServletContext() == null && getCookieHelper() == null);

        // No jvmRoute is passed. Affinity comes from the WebLogic JVMID suffix.
        CookieHelper helper = new CookieHelper(this, ctx);

        setServletContext(ctx);
        setCookieHelper(helper);

        return helper;
        }

    /**
     * Return a description of this DefaultFactory.
     *
     * @return a description
     */
    public String toString()
        {
        return "DefaultFactory (WebLogic 8.1)\n"
                + indentString(getDescription(), "  ");
        }

    protected CookieHelper getCookieHelper()
        {
        // The cast holds because setCookieHelper is the only setter used in this class.
        return (CookieHelper) getSessionHelper();
        }
    protected void setCookieHelper(CookieHelper helper)
        {
        setSessionHelper(helper);
        }
    }
