package com.tangosol.coherence.servlet.tomcat60;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.tomcat55.CookieHelper;
import com.tangosol.net.CacheFactory;

import javax.servlet.ServletContext;

/**
* Default factory class to be used by the <tt>SessionFilter</tt> when running
* under the Apache Tomcat server v6.0.
*
* @see SessionFilter
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api25.DefaultFactory
    {
    // ----- factory methods -----------------------------------------------

    /**
    * Instantiate the Tomcat specific CookieHelper implementation.
    *
    * @return a SessionHelper that works with the Tomcat session technology
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        CacheFactory.log(this + ": creating SessionHelper");

        azzert(ctx != null);
        // A factory builds at most one helper, so a second call fails this assertion. Context and
        // helper are therefore set together, exactly once.
        azzert(getServletContext() == null && getSessionHelper() == null);

        // the system property takes precedence over the context attribute
        String sJvmRoute = System.getProperty("jvmRoute",
            (String) ctx.getAttribute("coherence-tomcat-jvmroute"));
        CookieHelper helper = new CookieHelper(this, ctx, sJvmRoute);
        // Context and helper are recorded only after the constructor returns, so a constructor
        // that throws leaves both unset.
        setServletContext(ctx);
        setSessionHelper(helper);
        return helper;
        }

    /**
    * Return a description of this DefaultFactory.
    *
    * @return a description
    */
    public String toString()
        {
        return "DefaultFactory (Tomcat 6.0)\n"
                + indentString(getDescription(), "  ");
        }
    }
